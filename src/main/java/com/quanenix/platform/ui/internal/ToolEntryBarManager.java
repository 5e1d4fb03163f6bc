/*
 * Keeps the "tool_entry" toolbar in step with the current chip, rebuilding it on each device
 * change once init has registered the singleton as a listener. deviceChanged finds that toolbar in
 * the active window's cool bar and clears it. It then adds an entry for the main platform
 * perspective, followed by one entry per vendor perspective from the perspectives extension point.
 * Vendor perspectives that BundleUtils does not report as existing tools get no entry and are
 * closed, or swapped for the main perspective if active. Every entry is hidden when the chip lists
 * a Flasher tool.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Tool;
import com.quanenix.platform.core.internal.DeviceManager;

import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

/**
 * This manager will maintain the tool item in toolbar
 */
@SuppressWarnings("restriction")
public class ToolEntryBarManager implements IDeviceChangedListener {

	/**
	 * Created eagerly, and the private constructor keeps this the only instance.
	 */
	public static final ToolEntryBarManager INSTANCE = new ToolEntryBarManager();

	private ToolEntryBarManager() {
	}

	/**
	 * Must run before device changes can rebuild the toolbar.
	 */
	public void init() {
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	@Override
	public void deviceChanged(Chip chip) {

		IToolBarManager toolbar = null;

		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IContributionItem[] items = window.getCoolBarManager2().getItems();

		for (IContributionItem item : items) {
			if (item instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) item;
				// If no cool bar item carries this id, the method returns below without changing
				// anything.
				if (tbci.getId().equals("tool_entry")) {
					toolbar = tbci.getToolBarManager();
					break;
				}
			}
		}

		if (toolbar == null) {
			return;
		}

		// Clearing first stops entries from piling up when the device changes repeatedly.
		toolbar.removeAll();

		// ids of all vendor perspectives declared through the extension point
		ArrayList<String> perspectivesIds = new ArrayList<String>();
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IExtensionPoint ep = extReg.getExtensionPoint("org.eclipse.ui.perspectives");
		IExtension[] extensions = ep.getExtensions();
		for (IExtension extension : extensions) {
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (IConfigurationElement element : configurationElements) {
				String perspectiveID = element.getAttribute("id");

				// A substring test, so any id containing the vendor prefix is collected, not just
				// ids that start with it.
				if (perspectiveID.contains("com.quanenix")) {
					perspectivesIds.add(perspectiveID);
				}
			}
		}

		PerspectiveRegistry persReg = (PerspectiveRegistry) (PlatformUI.getWorkbench().getPerspectiveRegistry());
		PerspectiveDescriptor perspective = (PerspectiveDescriptor) persReg
				.findPerspectiveWithId("com.quanenix.platform.ui.Perspective");
		// When this first action fails to init, the method returns with the toolbar already
		// cleared and without calling update.
		ToolEntryAction action = new ToolEntryAction(perspective.getLabel(), perspective);
		if (!action.init()) {
			return;
		}

		// A null chip counts as having no tools, so hasFlasherTool stays false and the entries
		// stay visible.
		ArrayList<Tool> tools = chip == null ? new ArrayList<Tool>() : chip.getToolList();

		boolean hasFlasherTool = false;
		for (Tool item : tools) {
			// Matched without regard to case, so a tool id of "flasher" also counts.
			if (CHIP_BURN_TOOL.equalsIgnoreCase(item.getId())) {
				hasFlasherTool = true;
			}
		}

		// add the information center first
		ActionContributionItem tbci = new ActionContributionItem(action);

		tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		// All entries share this flag, so a Flasher tool hides the whole bar's contents.
		tbci.setVisible(!hasFlasherTool);
		toolbar.add(tbci);

		for (String perspectiveID : perspectivesIds) {
			// An id can be declared in an extension yet be absent from the registry; such ids are
			// skipped.
			perspective = (PerspectiveDescriptor) persReg.findPerspectiveWithId(perspectiveID);
			if (perspective == null) {
				continue;
			}

			// we will close perspective which not exist in the tool
			if (!BundleUtils.isExistentTool(perspectiveID)) {
				// close perspective
				if (window.getActivePage().getPerspective() == perspective) {
					// The active perspective is not closed directly; switching to the main
					// perspective replaces it, and failures are only printed.
					try {
						PerspectiveUtil.openPerspective("com.quanenix.platform.ui.Perspective");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					PerspectiveUtil.closePerpective(perspective.getId());
				}
				continue;
			}

			// Parallel arrays: index i pairs a perspective id in classMap with a label in
			// toolsMap, the last match wins, and no match leaves an empty label.
			String[] toolsMap = BundleUtils.TOOLS_AND_CLASSES_ARR[0];
			String[] classMap = BundleUtils.TOOLS_AND_CLASSES_ARR[1];

			String toolName = "";

			for (int i = 0; i < classMap.length; ++i) {
				String className = classMap[i];
				if (perspectiveID.equals(className)) {
					toolName = toolsMap[i];
				}
			}

			// For example, "BurnTool" becomes "Flasher" only when the chip lists a Flasher tool.
			toolName = getToolName(hasFlasherTool, toolName);

			action = new ToolEntryAction(toolName, perspective);
			if (!action.init()) {
				continue;
			}

			tbci = new ActionContributionItem(action);
			tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			tbci.setVisible(!hasFlasherTool);
			toolbar.add(tbci);
		}

		// Forcing the update makes the removed and added items show at once.
		toolbar.update(true);
	}

	private static final String CHIP_BURN_TOOL = "Flasher";

	/**
	 * Returns toolName unchanged unless it is exactly "BurnTool" and the chip has a Flasher tool.
	 */
	private String getToolName(boolean hasFlasherTool, String toolName) {

		String name = toolName;

		if (hasFlasherTool && "BurnTool".equals(toolName)) {
			name = CHIP_BURN_TOOL;
		}

		return name;
	}

}
