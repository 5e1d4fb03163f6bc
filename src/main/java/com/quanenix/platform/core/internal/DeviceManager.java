/*
 * Keeps the set of known devices (chips), each with its tools, as one delimited string in an
 * Eclipse preference node, and keeps the current device name in a separate key. updateDevices
 * reads an XML file through JAXB, optionally merges it with the stored list, writes the string
 * back and refreshes the static currentChips cache that initChipsData rebuilds by parsing the
 * string. In that string a ";" separates chips, a ":" separates a chip header from its tools, and
 * an "@" separates fields. For example, "C1@A@P:T1@X@-v;C2@B@Q" is two chips, and the first of
 * them has one tool. setCurrentDevice stores the name and notifies the registered listeners with
 * the matching Chip.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.api.chips.Tool;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.util.ValidationEventCollector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class DeviceManager implements IDeviceManager {
	/**
	 * Preference key that holds the serialized chip list.
	 */
	private static String LIST = StringConstants.decode("1818850164");
	/**
	 * Resource name resolved relative to the Chips class in getConfigModelSchemaFile.
	 */
	private static String CONFIG_MODEL_SCHEMA_FILE = StringConstants.decode("544905895732323196367716");
	
	/**
	 * When this key is absent, needPopupDevice reads it as true and isSetPopupDevice reads it as
	 * false; the two methods differ only in that case.
	 */
	private static String DEVICE_POPUP = "device.popup";
	
	/**
	 * Static cache that getCurrentChips fills lazily and that updateDevices replaces;
	 * findChipByName and ifContainCurrentChip read it.
	 */
	private static Chips currentChips = null;

	private static IDeviceManager instance = new DeviceManager();

	/**
	 * Every access is synchronized on the list itself.
	 */
	private List<IDeviceChangedListener> listeners = new ArrayList<IDeviceChangedListener>();

	private String DEVICE_NODE = StringConstants.decode("110386941092709");

	private String CURRENT_DEVICE = StringConstants.decode("27995157100326516");

	public static IDeviceManager getInstance() {
		return instance;
	}

	private static void SetChips(Chips chips) {
		currentChips = chips;
	}

	@Override
	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Compares by identity and keeps iterating, so a listener that was added twice is removed
	 * completely.
	 */
	@Override
	public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (listeners) {
			Iterator<IDeviceChangedListener> iterator = listeners.iterator();

			while (iterator.hasNext()) {
				IDeviceChangedListener next = iterator.next();

				if (next == listener) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns "" when there is no preference node, when no device is stored, or when an error is
	 * logged.
	 */
	@Override
	public synchronized String getCurrentDevice() {
		Preferences node = getPreferences();
		try {
			if (node == null)
				return "";
			String current = node.get(CURRENT_DEVICE, "");
			return current;
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Each element is one raw chip record that still holds its header and tools. An empty stored
	 * value gives a list with one "" element, because splitting "" yields [""]. The returned list
	 * is fixed-size.
	 */
	@Override
	public List<String> getAllDevices() {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				String list = decrypt(node.get(LIST, "")); //$NON-NLS-1$
				return Arrays.asList(list.split(";"));  //$NON-NLS-1$
			}
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}

		return Collections.emptyList();
	}

	@Override
	public void updateDevices(File file, boolean replace) throws Exception {
		updateDevices(file, replace, true);
	}

	/**
	 * The order of steps matters: the string is flushed first, so initChipsData, which reads
	 * preferences, builds the new cache from the new list. ifContainCurrentChip then checks that
	 * cache. When the current device is gone and restart is true, the current device is cleared
	 * and the workbench restarts. Otherwise, including when restart is false, the current name is
	 * written again so listeners get the Chip from the refreshed cache.
	 */
	public void updateDevices(File file, boolean replace, boolean restart) throws Exception {
		Preferences node = getPreferences();

		try {
			String res = loadFile(replace, file);

			node.put(LIST, encrypt(res));
			node.flush();
			
			SetChips(initChipsData());
			
			if ((!ifContainCurrentChip()) && (restart)) {
				// Runs before the restart so that an explicit false for the popup flag is removed
				// and the default of true applies after the restart.
				resetDevicePopupIfNotSetTrue();
				setCurrentDevice("");
				PlatformUI.getWorkbench().restart();
			} else {
				setCurrentDevice(getCurrentDevice());
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads the file as UTF-8 and validates it against the schema while unmarshalling. When
	 * replace is false, each stored chip is then merged into the chips from the new file, so the
	 * file's chips come first and stored chips that were not merged are appended after them.
	 */
	private String loadFile(boolean replace, File file) throws Exception {
		Chips combinedChips = new Chips();
		String rs = "";
		try {
			Chips newChips = (Chips) JaxbUtils.readObject(Chips.class, new InputStreamReader(new FileInputStream(file), "UTF-8"),
					getConfigModelSchemaFile(), new ValidationEventCollector(), file.getName());
			
			combinedChips.setChips(newChips.getChips());
			
			if (!replace) {
				Chips originalChips = initChipsData();
				if (originalChips != null) {
					ArrayList<Chip> chips = originalChips.getChips();

					if (chips != null && chips.size() > 0) {
						for (int i = 0; i < chips.size(); i++) {
							combinedChips(combinedChips, chips.get(i));
						}
					}
				}
			}

			rs = constructChipsPreferenceString(combinedChips);
			
			return rs;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Two chips count as the same only when their id, name and production line are all equal, and
	 * only the first such chip is merged into. For example, if the file has C1@A@P with tool T1
	 * and the stored list has C1@A@P with T1 and T2, then T2 is appended and C1 ends up with T1
	 * and T2. A chip with no match is appended at the end. A tool counts as already present when
	 * both its id and name match.
	 */
	private void combinedChips(Chips combinedChips, Chip newAdded) {
		if (combinedChips != null && combinedChips.getChips() != null) {
			ArrayList<Chip> chips = combinedChips.getChips();
			if (chips.size() == 0) {
				chips.add(newAdded);
				
				return;
			}
			
			boolean duplicate = false; 
			for (int i = 0; i < chips.size(); i++) {
				Chip current = chips.get(i);
				
				if (current.getId().equals(newAdded.getId()) 
						&& current.getName().equals(newAdded.getName())
							&& current.getProductionLine().equals(newAdded.getProductionLine())) {
					
					duplicate = true;
					
					ArrayList<Tool> newAddedToolList = newAdded.getToolList();
					// A stored chip without tools adds nothing to the matching chip.
					if (newAddedToolList == null || newAddedToolList.size() == 0)
						 break;
					
					ArrayList<Tool> currentToolList = current.getToolList();

					if (currentToolList == null || currentToolList.size() == 0) {
						current.setToolList(newAddedToolList);
						break;
					}
						
					for (int k = 0; k < newAddedToolList.size(); k++) {
						boolean find = false;
						Tool newAddedTool = newAddedToolList.get(k);
						for (int j = 0; j < currentToolList.size(); j++) {
							Tool currentTool = currentToolList.get(j);	
							
							if (currentTool.getId().equals(newAddedTool.getId()) 
									&& currentTool.getName().equals(newAddedTool.getName())) {
								find = true;
								break;
							}
						}
						
						if (!find)
							currentToolList.add(newAddedTool);
					}
					
					break;
				}
			}
			
			if (!duplicate)
				chips.add(newAdded);
		}
	}

	/**
	 * Builds the preference string for the chips. For example, chip C1/A/P with tools (T1, X, -v)
	 * and (T2, Y, null) gives "C1@A@P:T1@X@-v:T2@Y@", and a chip without tools gives only its
	 * header "C1@A@P" with no ":". Records are joined with ";", and no chips gives "".
	 */
	private String constructChipsPreferenceString(Chips chips) {
		String rs = "";
		
		if (chips != null && chips.getChips().size() > 0) {
			for (int i = 0; i < chips.getChips().size(); i++) {
				Chip chip = chips.getChips().get(i);
				
				String chipID = chip.getId();
				String chipName = chip.getName();
				String productionLine = chip.getProductionLine();
				
				StringBuffer record = new StringBuffer();
				record.append(chipID);
				record.append("@");
				record.append(chipName); 
				record.append("@");
				record.append(productionLine);
				
				ArrayList<Tool> toolList = chip.getToolList();
				if (toolList != null && toolList.size() > 0) {
					record.append(":");
					for (int j = 0; j < toolList.size(); j++) {
						Tool tool = toolList.get(j);
						
						String toolID = tool.getId();
						String toolName = tool.getName();
						// A null param is written as "", so the tool record ends with "@".
						String toolparam = tool.getParam() == null ? "" : tool.getParam();
						
						record.append(toolID);
						record.append("@");
						record.append(toolName);
						record.append("@");
						record.append(toolparam);
						record.append(":");
					}
					
					// Drops the ":" that the last tool appended.
					record.delete(record.length()-1, record.length());
				}
				
				rs += record + ";";
			}
			
			// Drops the trailing ";" after the last chip.
			if (rs.length() > 0)
				rs = rs.substring(0, rs.length() - 1);
		}
		
		return rs;
	}

	// identity transform: the device list is stored as plain text
	private String encrypt(String str) {
		return str;
	}

	// identity transform: the device list is stored as plain text
	private String decrypt(String str) {
		return str;
	}

	/**
	 * Listeners are notified even when the name has not changed. When there is no preference node,
	 * nothing is stored and no listener is called.
	 */
	@Override
	public synchronized void setCurrentDevice(String device) {
		Preferences node = getPreferences();

		try {
			if (node != null) {
				node.put(CURRENT_DEVICE, device);
				node.flush();
				fireDeviceChanged(device);
			}
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}

	}

	/**
	 * The Chip is looked up by name in the cache and is null for "" or for an unknown name.
	 * Listeners run on a copy while this thread holds the list lock, so a listener that adds or
	 * removes listeners changes only the original list. An exception from one listener is logged
	 * and the remaining listeners are still called.
	 */
	private synchronized void fireDeviceChanged(String device) {
		Chip chip = findChipByName(device);
		synchronized (listeners) {
			List<IDeviceChangedListener> synchronizedList = new ArrayList<IDeviceChangedListener>(listeners);

			for (int i = 0; i < synchronizedList.size(); i++) {
				try {
					IDeviceChangedListener next = synchronizedList.get(i);

					next.deviceChanged(chip);
				} catch (Exception e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Matches on name only and returns the first chip with that name, even though chip records
	 * also carry an id and a production line.
	 */
	@Override
	public Chip findChipByName(String device) {
		if (getCurrentChips() != null) {
			ArrayList<Chip> children = currentChips.getChips();
			if (children != null && children.size() > 0) {
				for (int i = 0; i < children.size(); i++) {
					Chip chip = children.get(i);

					if (chip.getName().equals(device))
						return chip;
				}
			}
		}

		return null;
	}

	/**
	 * The device node lives under the core plugin's preference qualifier.
	 */
	private Preferences getPreferences() {
		return PreferenceUtils.getPreferenceNode(
				"com.quanenix.platform.core", DEVICE_NODE);
	}

	/**
	 * Returns null when the resource does not exist or cannot be converted to a local file.
	 * FileLocator.toFileURL supplies a local file URL. If turning that URL into a URI fails, for
	 * example because of unescaped characters in the path, the raw path part of the URL is used
	 * instead.
	 */
	public static File getConfigModelSchemaFile() {
		URL resource = Chips.class.getResource(CONFIG_MODEL_SCHEMA_FILE);

		if (resource == null) {
			return null;
		}

		File schema = null;

		try {
			schema = new File(FileLocator.toFileURL(resource).toURI());
		} catch (Exception e) {
			try {
				schema = new File(FileLocator.toFileURL(resource).getFile());
			} catch (IOException e1) {
				return null;
			}
		}

		return schema;
	}
	
	/**
	 * Parses the stored string back into Chips and never returns null. If parsing throws, the
	 * error is logged and the Chips is returned without its list being set. The tool manager is
	 * queried only when there is at least one stored record.
	 */
	public Chips initChipsData() {
		Chips result = new Chips();

		Preferences node = getPreferences();
		if (node != null) {
			try {
				ArrayList<Chip> chips = new ArrayList<Chip>();
				String res = decrypt(node.get(LIST, ""));
				if (res != null && res.length() > 0) {
					// split by ;
					String[] chipArr = res.split(";");
					if (chipArr != null && chipArr.length > 0) {
						
						IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
						
						List<IInstallableUnit> installIUs = toolManager.getInstalledToolIUs();
						
						List<ToolDescriptor> featureTools = toolManager.collectFeatureTools(installIUs);
						
						Map<String, List<String>> map = findPluginsByToolBuildID(installIUs, featureTools);
						
						for (String chipDetail : chipArr) {
							Chip chip = new Chip();

							String[] detail = chipDetail.split(":");

							if (detail != null && detail.length > 0) {
								ArrayList<Tool> tools = new ArrayList<Tool>();

								for (int i = 0; i < detail.length; i++) {
									String content = detail[i];

									// The header fills the chip only when it has exactly three
									// fields. A header such as "C1@A" leaves the chip's id, name
									// and production line unset.
									if (i == 0) {
										String[] idArry = content.split("@");
										if (idArry != null && idArry.length == 3) {
											chip.setId(idArry[0]);
											chip.setName(idArry[1]);
											chip.setProductionLine(idArry[2]);
										}
									} else {
										// Because split drops trailing empty strings, "T1@X@"
										// gives two parts, so a tool written with an empty param
										// reads back with param "". A part with any other count of
										// fields still adds a Tool, but with no id or name.
										String[] idArry = content.split("@");

										if (idArry != null) {
											Tool tool = new Tool();
											
											if (idArry.length == 2) {
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam("");
											} else if (idArry.length == 3){
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam(idArry[2]);
											}
												
											// The tool id is matched against the build.id of the
											// installed feature tools; the result is null when
											// none matches.
											tool.setContainingPlugin(map.get(tool.getId()));
											
											tools.add(tool);
										}
									}
								}
								chip.setToolList(tools);
							}
							chips.add(chip);
						}
					}
				}
				result.setChips(chips);
			} catch (Exception e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
		
		return result;
	}

	/**
	 * Keys are build.id properties. When two tools share a build.id, the later one overwrites the
	 * earlier one.
	 */
	private Map<String, List<String>> findPluginsByToolBuildID(List<IInstallableUnit> installIUs, List<ToolDescriptor> tools) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		
		if (tools != null && tools.size() > 0) {
			for (int i = 0; i < tools.size(); i++) {
				ToolDescriptor descriptor = tools.get(i);
				
				map.put(descriptor.getProperties().get("build.id"), Arrays.asList(descriptor.getPluginIds()));
			}
		}
		
		return map;
	}

	/**
	 * Fills the cache on first use. It is synchronized on the class, which is a different lock
	 * from the instance lock used by the other synchronized methods.
	 */
	public synchronized static Chips getCurrentChips() {
		if (currentChips == null)
			currentChips = ((DeviceManager)instance).initChipsData();
		return currentChips;
	}
	
	/**
	 * True when some cached chip's name equals the stored current device. An empty current device
	 * matches only a chip whose name is "".
	 */
	public boolean ifContainCurrentChip() {
		if (getCurrentChips() != null && currentChips.getChips().size() > 0) {
			ArrayList<Chip> chips = currentChips.getChips();
			for (int i = 0; i < chips.size(); i++) {
				Chip chip = chips.get(i);
				if (chip.getName().equals(getCurrentDevice())) 
					return true;
			}
		}
		
		return false;
	}
	
	public void updateDevicePopup(boolean state) {
		Preferences node = getPreferences();
		
		try {
			if (node != null) {
				node.putBoolean(DEVICE_POPUP, state);
				node.flush();
			}
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}
	
	/**
	 * The key is removed only when it holds an explicit false, so needPopupDevice returns its
	 * default of true afterwards; a stored true is left in place.
	 */
	private void resetDevicePopupIfNotSetTrue() {
		if (!needPopupDevice()) {
			Preferences node = getPreferences();
			
			try {
				if (node != null) {
					node.remove(DEVICE_POPUP);
					node.flush();
				}
			} catch (Exception e) {
				ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
	}

	public boolean needPopupDevice() {
		Preferences node = getPreferences();

		try {
			if (node == null)
				return true;
			boolean current = node.getBoolean(DEVICE_POPUP, true);
			return current;
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			return true;
		}
	}
	
	public boolean isSetPopupDevice() {
		Preferences node = getPreferences();
		
		try {
			if (node == null)
				return false;
			boolean current = node.getBoolean(DEVICE_POPUP, false);
			return current;
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Each entry in chipStr is "chipId#toolName" or "chipId#toolName#param", and entries are
	 * separated by ";". Entries with fewer than two "#" parts are skipped. For example,
	 * "C1#Prog;C2#Prog#-x" adds a tool with id toolBuildID and name Prog to C1 with param "" and
	 * to C2 with param "-x". A tool is not added to a chip that already has one with the same id
	 * and param. Preferences are written only if something was added.
	 */
	public void combinedNewToolSuiltableChips(String toolBuildID, String chipStr) throws BackingStoreException {
		
		if (chipStr != null && chipStr.length() > 0) {
			String[] chipArr = chipStr.split(";");
			List<String> newToolSuiltableChips = Arrays.asList(chipArr);
			
			// get currently install chip info from Preference.
			Chips chips = initChipsData();
			
			ArrayList<Chip> currentInstallChips = chips.getChips();
			
			boolean hasChanged = false;
			
			if (currentInstallChips != null && currentInstallChips.size() > 0) {
				for (int i = 0; i < currentInstallChips.size(); i++) {
					boolean alreadyContain = false;
					
					Chip chip = currentInstallChips.get(i);
					
					for (int k = 0; k < newToolSuiltableChips.size(); k++) {
						String info = newToolSuiltableChips.get(k);
						
						if (info == null || info.length() == 0 || info.split("#").length <= 1)
												continue;
						
						String[] split = info.split("#");
						
						String chipID = split[0];
						String toolBuildName = split[1];
						String toolParam = "";
						
						if (split.length > 2) {
							toolParam = split[2];
						}
						
						if (chipID.equals(chip.getId())) {
							ArrayList<Tool> toolList = chip.getToolList();
							
							for (int j = 0; j < toolList.size(); j++) {
								Tool tool = toolList.get(j);
								
								String param = tool.getParam() == null ? "" :tool.getParam();
								
								// A null param on a stored tool is compared as "", which matches
								// how it was serialized.
								if (tool.getId().equals(toolBuildID) && param.equals(toolParam)) {
									alreadyContain = true;
									break;
								}
							}
							
							if (!alreadyContain) {
								Tool tool = new Tool();
								
								tool.setId(toolBuildID);
								
								tool.setName(toolBuildName);
								
								tool.setParam(toolParam);
								
								chip.getToolList().add(tool);
								
								hasChanged = true;
							}
						}
					}
				}
			}
			
			if (hasChanged) {
				Preferences node = getPreferences();
				node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
				node.flush();
			}
		}
	}
	
	/**
	 * Each element of selectChips is a plain chip id. A chip gets a new tool only if it has no
	 * tool with this id, whatever the tool's param. The new tool's name is the build ID and its
	 * param is left unset, so it is written as "id@id@" and reads back with param "".
	 */
	public void combinedNewTestToolSuiltableChips(String[] selectChips, String toolBuildID) throws BackingStoreException {
		if (selectChips != null && selectChips.length > 0 && toolBuildID != null && toolBuildID.length() > 0) {
			
			List<String> newToolSuiltableChips = Arrays.asList(selectChips);
			
			// get currently install chip info from Preference.
			Chips chips = initChipsData();
			
			ArrayList<Chip> currentInstallChips = chips.getChips();
			
			boolean hasChanged = false;
			
			if (currentInstallChips != null && currentInstallChips.size() > 0) {
				for (int i = 0; i < currentInstallChips.size(); i++) {
					boolean alreadyContain = false;
					
					Chip chip = currentInstallChips.get(i);
					
					for (int k = 0; k < newToolSuiltableChips.size(); k++) {
						String chipID = newToolSuiltableChips.get(k);
						
						if (chipID.equals(chip.getId())) {
							
							ArrayList<Tool> toolList = chip.getToolList();
							
							for (int j = 0; j < toolList.size(); j++) {
								Tool tool = toolList.get(j);
								
								if (tool.getId().equals(toolBuildID)) {
									alreadyContain = true;
									break;
								}
							}
							
							if (!alreadyContain) {
								Tool tool = new Tool();
								tool.setId(toolBuildID);
								tool.setName(toolBuildID);
								
								chip.getToolList().add(tool);
								
								hasChanged = true;
							}
						}
					}
				}
			}
			
			if (hasChanged) {
				Preferences node = getPreferences();
				node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
				node.flush();
			}
		}
	}
}
