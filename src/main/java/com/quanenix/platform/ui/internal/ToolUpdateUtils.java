/*
 * Turns a tool's bundles on or off together, one BundleUtils call per plugin listed in its
 * descriptor.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.ToolDescriptor;

import java.util.List;

/***
 * This class can update the tool
 */
public class ToolUpdateUtils {
	 public static void setToolEnableState(ToolDescriptor toolDescriptor, boolean enable){
		    
	    	List<?> list = toolDescriptor.getPlugins();
	    	
	    	for(Object o : list){
	    		ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail)o;
	    		
	    		BundleUtils.setBundleEnabled(p.getPluginId(),enable);    	
	    	}
	    	
	    }
}
