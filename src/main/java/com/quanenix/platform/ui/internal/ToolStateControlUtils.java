package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;

import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

/**
 * This class will  control/record tool state
 */
@SuppressWarnings("restriction")
public class ToolStateControlUtils {
	
	
	/**
	 * Used as the default when a tool has no platform or authority record. Boolean.valueOf yields
	 * true only for the text "true", in any case.
	 */
	private static String TRUE = StringConstants.decode("1953658213");
	
	/**
	 * A single node holds both the platform key and the authority key of each tool. The two keys
	 * differ only in their suffix.
	 */
	private static String TOOL_STATE_NODE = StringConstants.decode("549850129448369708430437");
	
	/**
	 * Holds tools that a chip change switched off. Only false is ever stored here, because true
	 * removes the key.
	 */
	private static final String TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE = "tool.auto";
	
	/**
	 * Holds a user's own disable choice. As with the chip node, only false is ever stored.
	 */
	private static final String TOOL_STATE_HAND_MODIFY_NODE = "tool.hand";
	

	/**
	 * We will record the tool state when platform state changed
	 * @param toolID
	 * @param state
	 */
	public static void setToolPlatformRelativeState(String toolID, boolean state){
		
		// If the node is null, the state is dropped silently. A failed flush is logged, not
		// thrown.
		Preferences node = getPlatformRelativeToolStatePreferences();
		
		try{
			if(node != null){
				node.put(computeToolKeyForPlatformStateChange(toolID), String.valueOf(state));
				
				node.flush();
			}
			
            
        }catch(Exception e){
        	PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
		
	}
	
	/**
	 * Records the tool state changed by the authority.
	 * @param toolID
	 * @param state
	 */
	public static void setToolAuthorityState(String toolID,boolean state){
		Preferences node = getPlatformRelativeToolStatePreferences();
		
		try{
			if(node != null){
				node.put(computeToolKeyForAuthority(toolID), String.valueOf(state));
				
				node.flush();
			}
			
            
        }catch(Exception e){
        	PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
	}
	
	
	/**
	 * Returns true when the node is missing or reading fails.
	 */
	public static boolean isToolAutoEnabledByPlatform(String toolID){
		
		Preferences node = getPlatformRelativeToolStatePreferences();
		
		try{
			if(node == null){
				return true;
			}
			
			String state = node.get(computeToolKeyForPlatformStateChange(toolID), TRUE);
			return Boolean.valueOf(state);
			
			
		}catch(Exception e){
			
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
		
		return true;
	}
	
	public static boolean isToolAutoEnabledByAhthority(String toolID){
		
		Preferences node = getPlatformRelativeToolStatePreferences();
		
		try{
			if(node == null){
				return true;
			}
			
			String state = node.get(computeToolKeyForAuthority(toolID), TRUE);
			return Boolean.valueOf(state);
			
			
		}catch(Exception e){
			
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
		
		return true;
	}
	
	
	private static Preferences getPlatformRelativeToolStatePreferences(){
		return PlatformCoreActivator.getDefault().getPreferenceNode(
	            "com.quanenix.platform.core", TOOL_STATE_NODE);
	}
	
	/**
	 * Only tools that are currently disabled and whose platform record reads false are revived.
	 * The record is reset to true before autoEnableTools runs, so the platform block is lifted
	 * even if the remaining gates keep the tool off.
	 */
	public static void autoEnableToolsForPlatform(){
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolAndPlatformIUs();
		List<ToolDescriptor> installTools = m.collectFeatureToolsAndPlatform(installIUs);

		if(installTools == null || installTools.size() <=0 ){
			return;
		}
		IDeviceManager deviceManager = DeviceManager.getInstance();
		
		for(int i=0; i< installTools.size() ;++i){
			
			ToolDescriptor tool = installTools.get(i);
			
			if(BundleUtils.isToolEnabled(tool)){
				continue;
			}
			
			boolean state = ToolStateControlUtils.isToolAutoEnabledByPlatform(tool.getId());
			
			if(state == false){
				
				//enabled it
				ToolStateControlUtils.setToolPlatformRelativeState(tool.getId(), true);
				ToolStateControlUtils.autoEnableTools(deviceManager.getCurrentDevice(), tool);

				
			}
			
		}
	}
	
	/**
	 * Matches by the "tool.name" property, not by id. It stops at the first tool with that name;
	 * if that tool is already enabled, its records are left as they are.
	 */
	public static void autoEnableToolForAuthority(ToolDescriptor input){
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolAndPlatformIUs();
		List<ToolDescriptor> installTools = m.collectFeatureToolsAndPlatform(installIUs);

		if(installTools == null || installTools.size() <=0 ){
			return;
		}
		IDeviceManager deviceManager = DeviceManager.getInstance();
		
		for(int i=0; i< installTools.size() ;++i){
			
			ToolDescriptor tool = installTools.get(i);
			
			String name = (String) tool.getProperties().get("tool.name");
			String inputName = (String) input.getProperties().get("tool.name");
			
			if(name!=null && inputName!=null && name.equals(inputName)){
				if(BundleUtils.isToolEnabled(tool)){
					//if the bundle is enabled,we will hold the state
					break;
				}
				
				boolean state = ToolStateControlUtils.isToolAutoEnabledByAhthority(tool.getId());
				
				if(state == false){
					
					//enabled it
					ToolStateControlUtils.setToolAuthorityState(tool.getId(), true);
					ToolStateControlUtils.autoEnableTools(deviceManager.getCurrentDevice(), tool);

					
				}		
				
				break;
			}
		}
	}
	
	
	/**
	 * Disables every enabled tool and records platform false for each one. This lets
	 * autoEnableToolsForPlatform bring back exactly these tools. The work runs on the UI thread,
	 * closing the perspective before the bundles are turned off.
	 */
	public static void autoPlatformDisabledTools(){
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolIUs();
		List<ToolDescriptor> installTools = m.collectFeatureTools(installIUs);
		
		if(installTools==null || installTools.size() <=0 ){
			return;
		}
		for(int i=0;i< installTools.size() ;++i){
			
			final ToolDescriptor tool = installTools.get(i);
			
			if(!BundleUtils.isToolEnabled(tool)){
				continue;
			}
			
			Display.getDefault().syncExec(new Runnable(){

				@Override
				public void run() {
					
					// we should close the perspective firstly
					BundleUtils.closeToolPerspective(tool);					
					PerspectiveUtil.removePerspectiveShortcut(tool);
					
					ToolUpdateUtils.setToolEnableState(tool, false);
					ToolStateControlUtils.setToolPlatformRelativeState(tool.getId(), false);
				}
				
			});
			
			
		}
	}
	
	/**
	 * Enables the tool only when a device is known, neither the platform record nor the authority
	 * record blocks it, and the tool suits the chip.
	 */
	public static void autoEnableTools(String device, ToolDescriptor tool){
		
		if(device == null){
			return;
		}
		
		if(tool ==null){
			return;
		}
		
		//if the platform will disable this tool, we don't need do nothing
		boolean authorityEnabled = ToolStateControlUtils.isToolAutoEnabledByPlatform(tool.getId());
		if(authorityEnabled == false){
			return;
		}
		
		
		//if the authority will disable this tool, we don't need do nothing
		boolean enableFlag = ToolStateControlUtils.isToolAutoEnabledByAhthority(tool.getId());
		if(enableFlag == false){
			return;
		}
		
		boolean supportIt = BundleUtils.suitableForChip(tool, device);
		
		if(!supportIt){
			return;
		}
		
		ToolStateControlUtils.autoEnableToolsDetail(tool);
		
		
	}
	
	/**
	 * Applies the same platform and authority gates as autoEnableTools, but without the chip
	 * suitability check.
	 */
	public static void updateToolStateForChipChange(final String device, ToolDescriptor tool, final boolean enabled){
		
		if(device == null){
			return;
		}
		
		if(tool ==null){
			return;
		}
		
		//if the platform will disable this tool, we don't need do nothing
		boolean authorityEnabled = ToolStateControlUtils.isToolAutoEnabledByPlatform(tool.getId());
		if(authorityEnabled == false){
			return;
		}
		
		//if the authority will disable this tool, we don't need do nothing
		boolean enableFlag = ToolStateControlUtils.isToolAutoEnabledByAhthority(tool.getId());
		if(enableFlag == false){
			return;
		}
		
		
		ToolStateControlUtils.updateToolStateForChipChangeDetail(tool, true);
		
	}
	
	
	/**
	 * Acts on the first installed tool whose "tool.name" equals toolName. If that tool is already
	 * disabled, no authority record is written.
	 */
	public static void autoAuthorityDisabledTool(String toolName){
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolIUs();
		List<ToolDescriptor> installTools = m.collectFeatureTools(installIUs);
		
		if(installTools==null || installTools.size() <=0 ){
			return;
		}
		for(int i=0;i< installTools.size() ;++i){			
			final ToolDescriptor tool = installTools.get(i);			
			String name = (String) tool.getProperties().get("tool.name");			
			if(name!=null && name.equals(toolName)){
				
				if(!BundleUtils.isToolEnabled(tool)){
					break;
				}
				
				Display.getDefault().syncExec(new Runnable(){

					@Override
					public void run() {
						
						// we should close the perspective firstly
						BundleUtils.closeToolPerspective(tool);					
						PerspectiveUtil.removePerspectiveShortcut(tool);
						
						ToolUpdateUtils.setToolEnableState(tool, false);
						ToolStateControlUtils.setToolAuthorityState(tool.getId(), false);
					}
					
				});
				
				
				break;
			}
		}
		
	}
	
	/**
	 * An empty user record means the user made no choice, and that counts as enabled. Any one of
	 * the three records being false turns all plugin bundles off again.
	 */
	public static void reDisableToolsForBundleStateRestore(ToolDescriptor tool) {
		if(tool == null){
			return;
		}
		
		//we should not do his operation if the bundle state is already disabled
		boolean originalEnabled = BundleUtils.isToolEnabled(tool);
		if(!originalEnabled){
			return;
		}
	
		
		//if user manually disabled this tool, we will disable it
		boolean toolHandState = true;
		String toolHandStatePreferences = getToolHandStatePreferences(tool);
		if(toolHandStatePreferences.length() > 0){
			toolHandState = Boolean.valueOf(toolHandStatePreferences);
		}


		boolean needDisableTool = !toolHandState || !isToolAutoEnabledByPlatform(tool.getId()) || !isToolAutoEnabledByAhthority(tool.getId());

		if(needDisableTool){
			List<?> list = tool.getPlugins();
			
			if(list.size() == 0){
				return ;
			}
			
			for(Object o : list){
				
				ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail)o;
				
				BundleUtils.setBundleEnabled(p.getPluginId(), false);
			}
		}
		
	}


	/**
	 * For example, "abc" becomes "abc_platform_state". Both key kinds share one node, so their
	 * suffixes keep them apart.
	 */
	public static String computeToolKeyForPlatformStateChange(String toolID) {
		return toolID + "_platform_state";
	}
	
	public static String computeToolKeyForAuthority(String toolID){
		return toolID + "_authority";
	}
	
	
	
	
	/**
	 * Returns an empty string when no chip-change record exists for the tool.
	 */
	public static String getToolStatePreferences(ToolDescriptor tool){
		
		 Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode(
				 "com.quanenix.platform.core", TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE);
		 
		 return node.get(tool.getId(), "");
	}
	
	
	/**
	 * Both null and true remove the key. Only false is stored, so the key is present only while
	 * the chip change keeps the tool off.
	 */
	public static void setAutoModifyToolState(ToolDescriptor tool, Boolean state){
		 Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode(
				 "com.quanenix.platform.core", TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE);
		 
		 if(state == null){
			 node.remove(tool.getId());
		 }else if(state == true){
			 node.remove(tool.getId());
		 }else{
			 node.put(tool.getId(), String.valueOf(state));
		 }
		 
		 try{
			 node.flush();
	       }catch(Exception e){
	        	PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
	       }
	        
	}
	
	/**
	 * Returns an empty string when the user has made no choice for the tool.
	 */
	public static String getToolHandStatePreferences(ToolDescriptor tool){
		
		 Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode(
				 "com.quanenix.platform.core", TOOL_STATE_HAND_MODIFY_NODE);
		 
		 return node.get(tool.getId(), "");
	}
	
	
	/**
	 * Follows the same storage rule as setAutoModifyToolState: only false is kept.
	 */
	public static void setHandModifyToolState(ToolDescriptor tool, Boolean state){
		 Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode(
				 "com.quanenix.platform.core", TOOL_STATE_HAND_MODIFY_NODE);
		 
		 if(state == null){
			 node.remove(tool.getId());
		 }else if(state == true){
			 node.remove(tool.getId());
		 }else{
			 node.put(tool.getId(), String.valueOf(state));
		 }
		 
		 try{
			 node.flush();
	       }catch(Exception e){
	        	PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
	       }
	}
	
	
	/**
	 * Moves a tool to the state the chip calls for. A tool with no plugins is ignored.
	 */
	public static void updateToolStateForChipChangeDetail(ToolDescriptor tool, final boolean enabled){
		
		if(tool == null){
			return;
		}
		
		List<?> list = tool.getPlugins();
		if(list.size() == 0){
			return ;
		}
		 
		boolean originalEnabled = BundleUtils.isToolEnabled(tool);
		 
		// Nothing needs to change. A tool that stays off still has false recorded, so a later chip
		// can enable it again.
		if(enabled == originalEnabled){
			if(originalEnabled == false){
				//record it , we will hand enabled it when the chip changed
				setAutoModifyToolState(tool, enabled);
			}
			
			return;
		}
		 
		 
		// Enabling is blocked when the trial has expired or when the user turned the tool off. In
		// the user case, false is recorded as well.
		if(originalEnabled == false){
			//here we need check the record to make sure we need enable it
			
			
			//if the tool's trial has expired, we will not auto enable it.
			if(RegisterUtils.isExpire(tool.getProperties())){
				return;
			}
			
			 //if user manually disabled this tool, we will not auto enable it
			String toolHandStatePreferences = getToolHandStatePreferences(tool);
			if(toolHandStatePreferences.length() > 0){
				Boolean handEnabled = Boolean.valueOf(toolHandStatePreferences);
				if(handEnabled == false){
					//record it , we will hand enabled it when the chip changed
					setAutoModifyToolState(tool, enabled);
				
					return;
				}
			}
			
			
			
		}
		
		// When disabling, failures to close the perspective or remove the shortcut are ignored so
		// that the bundles are still turned off.
		if(enabled == false){

			//auto disable it
			try{
				//we should close the Perspective firstly
				BundleUtils.closeToolPerspective(tool);
			}catch(Exception e){
				//in headless mode, this operation will be failed,we should catch this exception
			}
			
			try{
				PerspectiveUtil.removePerspectiveShortcut(tool);
			}catch(Exception e){
				//in head less mode,we should catch the exception
			}
			
		}else{
			//we need refresh it if previous chip support it
			 
			String toolStatePreferences = getToolStatePreferences(tool);
			// Enabling goes ahead only when a chip record exists, meaning a chip change turned the
			// tool off. Without that record the current state is kept.
			if(toolStatePreferences.length() == 0){
				 //someone hand change the tool state , so we will not change it
				 return;
			}
		}
			
		 
		//clear last time state record
		setAutoModifyToolState(tool, enabled);		 	
		 
		// Every plugin bundle of the tool is switched to the same state.
		for(Object o : list){
			 
			ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail)o;
			 
			BundleUtils.setBundleEnabled(p.getPluginId(), enabled);
		}
	}

	/**
	 * Enables every plugin bundle unless the tool is already enabled, its trial has expired, or
	 * the user record is false. Unlike the chip-change path, no chip record is required.
	 */
	public static void autoEnableToolsDetail(ToolDescriptor tool) {
		if(tool == null){
			return;
		}
		List<?> list = tool.getPlugins();
		if(list.size() == 0){
			return ;
		}
		 
		boolean originalEnabled = BundleUtils.isToolEnabled(tool);
		if(originalEnabled){
			//already enabled
			return;
		}
		if(originalEnabled == false){
			//here we need check the record to make sure we need enable it
			
			
			//if the tool's trial has expired, we will not auto enable it.
			if(RegisterUtils.isExpire(tool.getProperties())){
				return;
			}
			
			 //if user manually modified this tool, we will not auto modify it
			String toolHandStatePreferences = getToolHandStatePreferences(tool);
			if(toolHandStatePreferences.length() > 0){
				Boolean handEnabled = Boolean.valueOf(toolHandStatePreferences);
				if(handEnabled == false){
					
					return;
				}
			}
			
			
		}
			
		 
			 	
		 
		for(Object o : list){
			 
			ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail)o;
			 
			BundleUtils.setBundleEnabled(p.getPluginId(), true);
		}
	}
}
