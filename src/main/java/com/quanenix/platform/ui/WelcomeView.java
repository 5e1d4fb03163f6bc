/*
 * Builds a scrollable welcome view of clickable tool entries. There is one entry per workbench
 * perspective whose id is a key of READED_BUNDLES and that BundleUtils accepts, followed by
 * external tools from ToolsLoader filtered by the current chip. The constructor registers the view
 * as a device-change listener and as the static instance, and picks the language tag used to
 * choose names and descriptions. refreshPerspectiveButton runs on the UI thread: it adds or
 * disposes perspective entries kept in map, rebuilds the external entries, then either lays out
 * the panel or opens the Fastboot perspective. Each entry is an ImageLink drawn from a ToolModel;
 * clicking it opens a perspective or launches a program. Images are cached in toolImageMap.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.externaltools.ToolsLoader;
import com.quanenix.platform.core.externaltools.model.ExternalTool;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.internal.BundleUtils;
import com.quanenix.platform.ui.internal.IniUtils;
import com.quanenix.platform.ui.internal.PerspectiveUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class WelcomeView extends ViewPart implements IDeviceChangedListener{

	private static final String TOOL_PROPERTIES = "TOOL.PROPERTIES"; //$NON-NLS-1$

	private static final String TOOL_PROPERTIES_KEY_EN = "DESCRIPTION_EN"; //$NON-NLS-1$
	private static final String TOOL_PROPERTIES_KEY_CN = "DESCRIPTION_CN"; //$NON-NLS-1$

	/**
	 * Set by the constructor through registerView and cleared in dispose, so getInstance returns
	 * null when no view is open.
	 */
	private static WelcomeView INSTANCE = null;
	public static final String ID = "com.quanenix.platform.ui.view.welcome"; //$NON-NLS-1$
	private Composite subPanel;
	/**
	 * Perspective id to its entry control. It makes each perspective get at most one entry and
	 * lets an entry be disposed when its perspective no longer qualifies.
	 */
	private Map<String,Control> map  = new HashMap<String,Control>();
	/**
	 * Cache of loaded images, keyed either by bundle symbolic name (perspective tools) or by icon
	 * file path (external tools), so repeated refreshes reuse one Image per key.
	 */
	private Map<String, Image> toolImageMap = new HashMap<String, Image>();
	/**
	 * External entries are disposed and recreated on every refresh. Because grid children lay out
	 * in creation order, this keeps them after any perspective entries added later.
	 */
	private List<Control> externalToolLinks = new ArrayList<Control>();
	private String nl;
	/**
	 * Busy cursor shown on an entry while its click handler runs.
	 */
	private Cursor wait = new Cursor(null, SWT.CURSOR_WAIT);

	/**
	 * Only the keys are read here, as perspective ids to show; the values are not used by this
	 * class.
	 */
	static public final Map<String,Integer> READED_BUNDLES = new HashMap<String,Integer>();

	public WelcomeView() {
		DeviceManager.getInstance().addDeviceChangedListener(this);

		//Get system language
		nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		// An empty osgi.nl falls back to the JVM locale. Other English or Chinese variants are
		// mapped onto the two supported tags: "en_GB" becomes "en_US" and "zh_TW" becomes "zh_CN".
		// Other locales such as "de_DE" are kept, which gives empty perspective descriptions and
		// English external-tool text.
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
			if (!(nl.equals(Locale.US.toString()) 
					|| nl.equals(Locale.SIMPLIFIED_CHINESE.toString()))) {
				if (nl.startsWith("en_")) { //$NON-NLS-1$
					nl = Locale.US.toString();
				} else if (nl.startsWith("zh_")) { //$NON-NLS-1$
					nl = Locale.SIMPLIFIED_CHINESE.toString();
				}	
			}
		}

		registerView(this);
	}

	public static WelcomeView getInstance() {
		return INSTANCE;
	}

	public static void registerView(WelcomeView view) {
		INSTANCE = view;
	}

	public static void unregisterView() {
		INSTANCE = null;
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());

		ScrolledComposite panel = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		subPanel = new Composite(panel, SWT.NONE);
		panel.setContent(subPanel);
		subPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three equal-width columns, so entries flow left to right, three per row, after the
		// spacer row.
		GridLayout gridLayout = new GridLayout(3, true);
		gridLayout.marginWidth = 60;
		subPanel.setLayout(gridLayout);
		panel.setExpandHorizontal(true);
		panel.setExpandVertical(true);
		int PANEL_WIDTH = 800;
		int PANEL_HEIGHT = 600;
		// Below 800 by 600 pixels the content stops shrinking and the scrollbars take over.
		panel.setMinWidth(PANEL_WIDTH);
		panel.setMinHeight(PANEL_HEIGHT);

		ImageDescriptor imageDescriptor = PlatformUIActivator
				.getImageDescriptor("icons/welcome.bmp"); //$NON-NLS-1$
		if (imageDescriptor != null) {
			subPanel.setBackgroundImage(imageDescriptor.createImage());
		}
		// INHERIT_DEFAULT lets child labels and links show the panel's background image instead of
		// their own background.
		subPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		Label topspace = new Label(subPanel, SWT.NONE);
		topspace.setVisible(false);
		GridData gd;
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Hidden label spanning all three columns; it reserves a 200-pixel-high empty row above
		// the entries.
		gd.horizontalSpan = 3;
		gd.heightHint = 200;
		topspace.setLayoutData(gd);

		try {
			initButton();
		} catch (Exception ex) {
		}
	}

	private void initButton() {
		refreshPerspectiveButton(READED_BUNDLES);
	}

	/**
	 * A null or empty map returns at once, so the external tools are not refreshed either.
	 * syncExec runs the widget work on the UI thread and blocks the caller, as deviceChanged may
	 * arrive from another thread.
	 */
	public synchronized void refreshPerspectiveButton(final Map<String,Integer> needUpdatePerspectiveIDS) {
		if (needUpdatePerspectiveIDS == null || needUpdatePerspectiveIDS.size() <= 0 ) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				PerspectiveRegistry reg = (PerspectiveRegistry) PlatformUI
				.getWorkbench().getPerspectiveRegistry();
				Set<Map.Entry<String,Integer>> entrySet = needUpdatePerspectiveIDS.entrySet();
				Iterator<Map.Entry<String,Integer>> iterator = entrySet.iterator();
				while (iterator != null && iterator.hasNext()) {
					Map.Entry<String,Integer> next = iterator.next();
					String id = next.getKey();
					try {
						// 获取透视
						PerspectiveDescriptor perspective = (PerspectiveDescriptor) reg.findPerspectiveWithId(id);
						// A perspective that is not found or not suited, for example after a chip
						// change, has any existing entry removed and disposed. Each id is handled
						// in its own try block, so one failing id does not stop the others.
						if (perspective != null && BundleUtils.isSuitForTool(perspective) ){
							if (map.get(id) == null) {
								String toolName = ""; //$NON-NLS-1$
								String[][] toolsMap = BundleUtils.TOOLS_AND_CLASSES_ARR;
								String[] classMap = toolsMap[1];
								// Looks up the display name: column i of row 1 holds perspective
								// ids and the same column of row 0 holds names. If several columns
								// match, the last one wins; if none match, the name stays empty.
								for (int i = 0; i < classMap.length; ++i) {
									String className = classMap[i];
									if (id.equals(className)) {
										toolName = toolsMap[0][i];
									}
								}
								Bundle bundle = Platform.getBundle(perspective.getPluginId());
								if (bundle != null) {
									ToolModel toolModel = computeToolModel(bundle);
									// computeToolModel fills only the image and description, so
									// the perspective id and name are set here.
									toolModel.setToolPerspective(id);
									toolModel.setToolName(toolName);// 固件工具名字
									// 设置图像正文
									Control ctrl = createImageLink(toolModel);
									map.put(id, ctrl);
								}
							}
						}else {
							Control toBeRemoved = map.remove(id);
							if (toBeRemoved != null && !toBeRemoved.isDisposed()) {
								toBeRemoved.dispose();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				refreshExternalTools();
				openBurnToolViewOrWelcomeView();
			}
		});
	}

	/**
	 * Shows the external tools of ExternalTools/tools.xml after the tool links: those for the current chip and those
	 * that name no chip.
	 */
	private void refreshExternalTools() {
		for (Control link : externalToolLinks) {
			link.dispose();
		}
		externalToolLinks.clear();
		try {
			// A tool with an empty chip name is shown for every chip. A tool with a chip name is
			// shown only when that name equals the current device, so "X" is skipped while the
			// device is "Y".
			String chip = DeviceManager.getInstance().getCurrentDevice();
			boolean cn = nl.equals(Locale.SIMPLIFIED_CHINESE.toString());
			for (ExternalTool tool : ToolsLoader.instance.getExternalTools()) {
				if (tool.getChipName().length() > 0 && !tool.getChipName().equals(chip)) {
					continue;
				}
				ToolModel toolModel = new ToolModel();
				toolModel.setExternalTool(true);
				toolModel.setToolName(cn ? tool.getNameCNAttr() : tool.getNameENAttr());
				toolModel.setDescription(cn ? tool.getDescCN() : tool.getDescEN());
				toolModel.setDoc(ToolsLoader.instance.findsubfilesInExternalFolder(cn ? tool.getDocCN() : tool.getDocEN()));
				toolModel.setExeFile(ToolsLoader.instance.findsubfilesInExternalFolder(tool.getExePath()));
				File icon = ToolsLoader.instance.findsubfilesInExternalFolder(tool.getIconPath());
				// An icon path that is not a regular file is never cached, so the default tool
				// image is used for it.
				if (toolImageMap.get(icon.getPath()) == null && icon.isFile()) {
					toolImageMap.put(icon.getPath(), new Image(getViewSite().getShell().getDisplay(), icon.getPath()));
				}
				Image image = toolImageMap.get(icon.getPath());
				toolModel.setImage(image != null ? image : PlatformUIActivator.getToolDefaultImage());
				externalToolLinks.add(createImageLink(toolModel));
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	private Control createImageLink(ToolModel toolModel) {
		return new ImageLink(subPanel, SWT.NONE, toolModel);
	}

	private void openBurnToolViewOrWelcomeView() {
		// When the first suitable tool id for the current device is "Flasher", the Fastboot
		// perspective is opened. Otherwise layout(true) recomputes the panel so entries added or
		// removed above become visible.
		Chips chips = DeviceManager.getCurrentChips();
		IDeviceManager dm = DeviceManager.getInstance();;
        ArrayList<String> suiltableToolIDs = chips.getSuitableToolIDs(dm.getCurrentDevice());
		if (!suiltableToolIDs.isEmpty() && "Flasher".equals(suiltableToolIDs.get(0))) {  //$NON-NLS-1$
			subPanel.layout(false);
			try {
				PerspectiveUtil.openPerspectiveOnTheRight
					("com.quanenix.burn.perspectives.FastbootPerspective"); //$NON-NLS-1$
			} catch (ExecutionException e) {
				return;
			}
		} else {
			subPanel.layout(true);
		}
	}

	/**
	 * Converts a bundle entry to a local file URL; FileLocator may extract the entry to make it a
	 * file. Any exception, including a missing entry, yields null.
	 */
	private File findFile(Bundle bundle, String path) {
		URL entry = bundle.getEntry(path);
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Builds only the image and description for a perspective tool. The image comes from the
	 * bundle's TOOL.PNG, cached by symbolic name, and falls back to the default tool image. The
	 * description is read from TOOL.PROPERTIES using the key that matches nl. For any tag other
	 * than en_US or zh_CN the description is the empty string.
	 */
	public ToolModel computeToolModel(Bundle bundle) {
		ToolModel toolModel = new ToolModel();
		//Icon
		Image image = null;

		// A bundle without a readable TOOL.PNG is never cached, so its file lookup repeats on each
		// call.
		if (toolImageMap.get(bundle.getSymbolicName()) ==  null) {
			File imageFile = findFile(bundle, "TOOL.PNG"); //$NON-NLS-1$
			if (imageFile != null && imageFile.exists()) {
				FileInputStream input = null;
				try {

					input = new FileInputStream(imageFile);
					image = new Image(getViewSite().getShell().getDisplay(),
							input);
					toolImageMap.put(bundle.getSymbolicName(), image);
				} catch (FileNotFoundException e) {
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else {
			image = toolImageMap.get(bundle.getSymbolicName());
		}

		if (image == null) {
			image = PlatformUIActivator.getToolDefaultImage();
		}

		//Description
		String desc = ""; //$NON-NLS-1$
		File propertiesFile = findFile(bundle, TOOL_PROPERTIES);
		if (propertiesFile != null && propertiesFile.exists()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(propertiesFile);
				Properties prop = new Properties();
				prop.load(input);

				if (nl.equals(Locale.US.toString())) {
					if (prop.getProperty(TOOL_PROPERTIES_KEY_EN) != null) {
						desc = prop
								.getProperty(TOOL_PROPERTIES_KEY_EN);
					}
				} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
					if (prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null) {
						desc = prop
								.getProperty(TOOL_PROPERTIES_KEY_CN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}

		toolModel.setImage(image);
		toolModel.setDescription(desc);
		return toolModel;
	}

	/**
	 * Entry widget in a three-column grid. The image spans two rows in column one. The first row
	 * holds the name link and then a help icon or an empty label. The description fills columns
	 * two and three of the second row.
	 */
	class ImageLink extends Composite {
		private ToolModel toolModel;

		public ImageLink(Composite parent, int style, ToolModel toolModel) {
			super(parent, style | SWT.NONE);
			this.toolModel = toolModel;

			setLayout(new GridLayout(3, false));
			setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			createControl_();
		}

		private void createControl_() {
			// Image link line
			ImageHyperlink imageLabel = new ImageHyperlink(this, SWT.NONE);
			imageLabel.setHoverImage(toolModel.getImage());
			imageLabel.setImage(toolModel.getImage());
			GridData gd = new GridData();
			gd.verticalSpan = 2;
			imageLabel.setLayoutData(gd);

			Hyperlink lnkColumn1 = new Hyperlink(this, SWT.NONE);
			lnkColumn1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
			lnkColumn1.setForeground(new Color(Display.getDefault(), 0X00, 0X41, 0X6B));
			lnkColumn1.setFont(PlatformUIActivator.getToolFont());
			lnkColumn1.setUnderlined(true);
			lnkColumn1.setText(toolModel.getToolName());
			// Doc icon line: external tools show a help icon when a doc file exists, other tools get an empty label
			if (toolModel.isExternalTool()) {
				final File doc = toolModel.getDoc();
				if (doc != null && doc.exists() && doc.isFile()) { // 有doc
					ImageHyperlink docLabel = new ImageHyperlink(this, SWT.NONE);
					docLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HELP));
					ImageDescriptor imageDescriptor = PlatformUIActivator.getImageDescriptor("icons/linkto_help.gif"); //$NON-NLS-1$
					if(imageDescriptor != null) {
						docLabel.setImage(imageDescriptor.createImage());
					}
					docLabel.addMouseListener(new MouseAdapter() {
						public void mouseDown(MouseEvent e) {
							try {
								Program.launch(doc.getCanonicalPath());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}

			} else {
				// Placeholder that fills the third column, so the description still starts on the
				// next row.
				new Label(this, SWT.NONE);
			}

			// Description line or colspan 3
			final Label desc = new Label(this, SWT.NONE);
			desc.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false, 2, 1));
			desc.setText(toolModel.getDescription());
			desc.setToolTipText(toolModel.getDescription());

			// One handler is shared by the image and the name link. It shows the wait cursor, then
			// either launches the executable with its parent folder as working directory or opens
			// the tool's perspective. A failed launch or any exception opens an error dialog with
			// the message, and the finally block restores the previous cursor.
			MouseAdapter adapter = new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					Cursor oldCursor = null;
					Control c = null;
					try {
						c = (Control) e.widget;
						oldCursor = c.getCursor();
						c.setCursor(wait);
						if (toolModel.isExternalTool()) {
							File exe = toolModel.getExeFile();
							// Program.launch returning false is turned into an IOException, so a
							// failed launch reaches the same error dialog with the executable path
							// as the message.
							if (!Program.launch(exe.getPath(), exe.getParent())) {
								throw new IOException(exe.getPath());
							}
						} else {
							PerspectiveUtil.openPerspectiveOnTheRight(toolModel.getToolPerspective());
						}
					} catch (Exception e1) {
						MessageDialog.openError(
								subPanel.getShell(),
								Messages.WelcomeView_0,
								Messages.WelcomeView_1
										+ e1.getMessage());
					} finally {
						if (oldCursor != null && c != null){
							c.setCursor(oldCursor);
						}
					}
				}
			};
			imageLabel.addMouseListener(adapter);
			lnkColumn1.addMouseListener(adapter);
		}
	}

	/**
	 * Holds what one entry displays. toolPerspective is set only for perspective tools, and doc
	 * and exeFile are set only for external tools; isExternalTool decides which of these ImageLink
	 * reads.
	 */
	static class ToolModel {
		private Image image;

		private String toolName;

		private String description;

		private String toolPerspective;

		private boolean isExternalTool = false;

		private File doc;

		private File exeFile;

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}

		public String getToolName() {
			return toolName;
		}

		public void setToolName(String toolName) {
			this.toolName = toolName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getToolPerspective() {
			return toolPerspective;
		}

		public void setToolPerspective(String toolPerspective) {
			this.toolPerspective = toolPerspective;
		}

		public boolean isExternalTool() {
			return isExternalTool;
		}

		public void setExternalTool(boolean isExternalTool) {
			this.isExternalTool = isExternalTool;
		}

		public File getDoc() {
			return doc;
		}

		public void setDoc(File doc) {
			this.doc = doc;
		}

		public void setExeFile(File exeFile) {
			this.exeFile = exeFile;
		}

		public File getExeFile() {
			return exeFile;
		}
	}

	@Override
	public void dispose() {
		// Clears the static instance and stops device notifications before the part is disposed,
		// so deviceChanged is no longer called for this view.
		unregisterView();
		DeviceManager.getInstance().removeDeviceChangedListener(this);
		super.dispose();
	}

	@Override
	public void deviceChanged(Chip chip) {
		// Rebuilds the entries for the new device; the shared READED_BUNDLES map is passed again,
		// since it holds the full id set.
		refreshPerspectiveButton(READED_BUNDLES);
	}
}
