/*
 * Builds the panel for a boot burner's DDR check and draws the check results. createContents lays
 * out, in one 4-column grid, a read-only flash-type combo, a file path row, an optional
 * programmer-file row and a single button that sets the burner's flash type to "ddr" and starts
 * burn(). Results arrive through the static createPartControl, which rebuilds a scrollable area
 * under the parent saved by the last createContents call. There, each phyInfo entry turns one of
 * two lights (DDR0, DDR1) green or red and adds colored init, AC/DQS, ZQ and DQ lines, plus one
 * line per DQ entry.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.dqInfo;
import com.quanenix.burn.model.phyInfo;
import com.quanenix.burn.ui.BurnComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * UI for the burner to run the DDR check and show its results.
 */
public class DdrCheckComposite extends BurnComposite {
	public static final String ID = DdrCheckComposite.class.getName();
	protected static Image greenLight = Activator.getImage("icons//green_light.png"); 
	protected static Image redLight = Activator.getImage("icons/red_light.png");
	protected static Image grayLight = Activator.getImage("icons/white_light.png"); 
	protected static List<ImageHyperlink> phylblList = new ArrayList<>();
	protected Button burnButton;
	protected Text programmerFileText;
	protected Button programmerFileBrowseButton;
	private Button browseButton;
	private Combo flashTypeCombo;
	private Text fileText;
	/**
	 * Static, so every instance shares the one result area; createPartControl disposes the
	 * previous area before building a new one.
	 */
	private static ScrolledComposite scrolledComposite;
	/**
	 * Set by createContents; createPartControl needs it and so must not run before any instance
	 * has built its contents.
	 */
	private static Composite parent;
	private static String initLabelName = "init :";
	private static String acOrDqsLabelName = "AC or CLK or DQS:";
	private static String zQLabelName = "ZQ :";
	private static String dQLabelName = "DQ :";
	private static String PASS = " Pass";
	private static String FAIL = " Fail";
	/**
	 * Created by each constructor on the parent's display and read by the static result methods,
	 * so the most recently built instance supplies them.
	 */
	private static Color green;
	private static Color red;
	public DdrCheckComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
		
		 green = new Color(parent.getDisplay(),0,255,0);
		 red = new Color(parent.getDisplay(),255,0,0);
	}

	@Override
	public IBootBurner getBurner() {
		// Returns null for any other burner type, yet initData, fillButtons and others dereference
		// the result directly, so this composite needs an IBootBurner.
		if (super.getBurner() instanceof IBootBurner) {
			return (IBootBurner) super.getBurner();
		}
		return null;
	}

	/**
	 * Must run on the UI thread after createContents has stored the parent, because it creates
	 * widgets under that parent. Calling it again replaces the earlier results rather than adding
	 * to them.
	 */
	public static void createPartControl(List<phyInfo> phyInfoList) {
		if(scrolledComposite!=null && !scrolledComposite.isDisposed()){
			scrolledComposite.dispose();
		}
		scrolledComposite = new ScrolledComposite(parent,SWT.BORDER | SWT.V_SCROLL);
		GridData scrollableLayoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		// Spans all four columns of the grid that createLayout gives the parent.
		scrollableLayoutData.horizontalSpan = 4;
		scrolledComposite.setLayoutData(scrollableLayoutData);

		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinWidth(300);
		// With expand on and these minimums, the content fills the viewport but scroll bars take
		// over once the view is smaller than 300 by 900 pixels.
		scrolledComposite.setMinHeight(900);
		scrolledComposite.setAlwaysShowScrollBars(true);

		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.heightHint = 1;
		composite.setLayoutData(gd);

		scrolledComposite.setContent(composite);

		GridData layoutData1 = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);

		// Both panels share layoutData1, so they size alike side by side in the 3-column content
		// grid.
		Composite compositePhy0 = new Composite(composite,SWT.BORDER);
		compositePhy0.setLayout(new GridLayout(3, false));
		compositePhy0.setLayoutData(layoutData1);

		Composite compositePhy1 = new Composite(composite,SWT.BORDER);
		compositePhy1.setLayout(new GridLayout(3, false));
		compositePhy1.setLayoutData(layoutData1);
		
		ImageHyperlink link = new ImageHyperlink(compositePhy0,SWT.NULL);
		link.setUnderlined(true);
		link.setText("DDR0");
		setLinkFontSize(link,compositePhy0);
		// Both lights start gray; only a phyInfo with a GREEN or RED status at index 0 or 1
		// recolors them.
		link.setImage(grayLight);
		
		ImageHyperlink link1 = new ImageHyperlink(compositePhy1,SWT.NULL);
		link1.setUnderlined(true);
		link1.setText("DDR1");
		setLinkFontSize(link1,compositePhy1);
		link1.setImage(grayLight);
		
		// The link text becomes the dialog title and the empty string its message.
		addHyperlinkListenerToView(link,"");
		addHyperlinkListenerToView(link1,"");
		
		// The lights go in first so that each panel's link sits before the result labels added to
		// it.
		changeLightStatu(phyInfoList,link1,link,compositePhy0,compositePhy1);
		// Re-layouts the parent so the newly created area appears at once.
		parent.layout();
		
	}
	

	/**
	 * Index 0 drives the DDR0 light and index 1 the DDR1 light; any other index, or a status other
	 * than GREEN or RED, leaves both lights unchanged.
	 */
	private static void changeLightColor(ImageHyperlink link,ImageHyperlink link1,phyInfo info,int i){
		if(info.getStatu().toString() == "GREEN" && i==0){
			link.setImage(greenLight);
		}
		if(info.getStatu().toString() == "RED" && i==0){
			link.setImage(redLight);
		}
		if(info.getStatu().toString() == "GREEN" && i==1){
			link1.setImage(greenLight);
		}
		if(info.getStatu().toString() == "RED" && i==1){
			link1.setImage(redLight);
		}
		
	}
	
	/**
	 * Walks the list in order; a null list adds nothing and leaves both lights gray. Entry 0 fills
	 * the DDR0 panel and every later entry goes to the DDR1 panel, so a list of three puts the
	 * labels of entries 1 and 2 into DDR1 one after another.
	 */
	private static void changeLightStatu(List<phyInfo> phyInfoList,ImageHyperlink link1,ImageHyperlink link,Composite compositePhy0,Composite compositePhy1){
		
		if(phyInfoList!=null){
			for(int i=0;i<phyInfoList.size();i++){
				phyInfo info = phyInfoList.get(i);
				changeLightColor(link,link1,info,i);
				
				Label initLabel = null;
				Label aCorDQSLabel = null;
				Label zQLabel = null;
				Label dQLabel = null;

				// The four summary labels are created here so they come before the per-DQ block in
				// the panel; setLabelStyle then creates that block and sets the labels' text.
				if(i==0){
					initLabel = new Label(compositePhy0,SWT.NONE);
					aCorDQSLabel = new Label(compositePhy0,SWT.NONE);
					zQLabel = new Label(compositePhy0,SWT.NONE);
					dQLabel = new Label(compositePhy0,SWT.NONE);
				}else{
					initLabel = new Label(compositePhy1,SWT.NONE);
					aCorDQSLabel = new Label(compositePhy1,SWT.NONE);
					zQLabel = new Label(compositePhy1,SWT.NONE);
					dQLabel = new Label(compositePhy1,SWT.NONE);
				}

				setLabelStyle(initLabel,aCorDQSLabel,zQLabel,dQLabel,info,i,compositePhy0,compositePhy1);
			}
		}
	}
	
	/**
	 * Adds one line per DQ entry in a nested composite, then fills and colors the four summary
	 * labels. When the DQ list is null, com1 stays null, no DQ block is made and the summary
	 * labels keep the default font.
	 */
	private static void setLabelStyle(Label initLabel,Label aCorDQSLabel, 
			Label zQLabel, Label dQLabel,phyInfo info,int i,Composite compositePhy0,Composite compositePhy1){
		
		List<dqInfo> dqInfoList = info.getDqInfoList();
		Composite com1 = null;
		if(dqInfoList!=null){
			
			if(i==0){
				com1 = compositePhy0;
			}else{
				com1 = compositePhy1;
			}
			
			Composite dQComposite = new Composite(com1,SWT.NONE);
			dQComposite.setLayout(new GridLayout(3, true));

			GridData gd = new GridData(GridData.FILL_HORIZONTAL |
					 GridData.FILL_VERTICAL);
			dQComposite.setLayoutData(gd);

			Label singleDQLabel = null;
			for(int j=0;j<dqInfoList.size();j++){
				singleDQLabel = new Label(dQComposite, SWT.NONE);

				// Each DQ label spans all 3 columns, so the entries stack one per row.
				GridData grid = new GridData(SWT.NONE,SWT.NONE,true,true,3,1);
				singleDQLabel.setLayoutData(grid);
				
				// Only GREEN counts as a pass; any other status shows as Fail in red, e.g. an
				// entry named "DQ3" with status RED reads "DQ3 Fail".
				if(dqInfoList.get(j).getStatu()==dqInfo.STATU.GREEN){
					singleDQLabel.setText(dqInfoList.get(j).getName()+PASS);
					singleDQLabel.setForeground(green);
				}else{
					singleDQLabel.setText(dqInfoList.get(j).getName()+FAIL);
					singleDQLabel.setForeground(red);
				}
				
			}
			
			
		}
			// Each summary line is the fixed caption followed by the raw value, e.g. "ZQ :" plus
			// "pass" reads "ZQ :pass", and each spans the panel's 3 columns.
			initLabel.setText(initLabelName + info.getInit());
			initLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,3,1));
			setLabelFontSize(initLabel,com1);

			aCorDQSLabel.setText(acOrDqsLabelName + info.getAcordqs());
			aCorDQSLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,3,1));
			setLabelFontSize(aCorDQSLabel,com1);

			zQLabel.setText(zQLabelName + info.getZq());
			zQLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,3,1));
			setLabelFontSize(zQLabel,com1);

			dQLabel.setText(dQLabelName + info.getDq());
			dQLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,3,1));
			setLabelForegroundColor(initLabel,aCorDQSLabel,zQLabel,dQLabel,info);
			
			setLabelFontSize(dQLabel,com1);
			ArrayList<Label> dQLabelList = new ArrayList<>();
			setDqLabelForegroundColor(dQLabel,dQLabelList,info);
	}
	
	
	
	/**
	 * Colors the labels in the list green when the DQ value equals "pass" ignoring case and red
	 * otherwise; nothing is colored when init or DQ is null or empty.
	 */
	private static void setDqLabelForegroundColor(Label dQLabel,ArrayList<Label> dQLabelList,phyInfo info){
		
		if(info.getInit() == null || info.getInit().isEmpty()){
			return;
		}
		String dq = info.getDq();
		if(dq == null || dq.isEmpty()){
			return;
		}
		if(dq.toLowerCase().equals("pass")){
			for(int i=0;i<dQLabelList.size();i++){
				dQLabelList.get(i).setForeground(green);
			}
		}else{
			for(int i=0;i<dQLabelList.size();i++){
				dQLabelList.get(i).setForeground(red);
			}
		}
	}
	
	private static void setLinkFontSize(ImageHyperlink link,Composite com1){
		// Bold 14-point font in the family named by Messages.Font_Style, created on the
		// composite's display.
		link.setFont(new Font(com1.getDisplay(),Messages.Font_Style,14,SWT.BOLD));
	}
	
	private static void setLabelFontSize(Label initLabel,Composite com1){
		if(com1!=null)
		initLabel.setFont(new Font(com1.getDisplay(),Messages.Font_Style,14,SWT.BOLD));
	}
	
	/**
	 * Colors the summary labels from the phyInfo values. An empty or null init leaves all four
	 * uncolored, and an empty or null DQ returns before the AC/DQS and ZQ labels get a color, so
	 * these steps stay in this order.
	 */
	private static void setLabelForegroundColor(Label initLabel,Label aCorDQSLabel, 
			Label zQLabel, Label dQLabel,phyInfo phyinfo){
		
		if(phyinfo.getInit() == null || phyinfo.getInit().isEmpty()){
			return;
		}
		// Evaluated before the label null check, so it relies on init being non-empty, which the
		// check above guarantees.
		boolean initSuccess = updateInitSuccess(phyinfo);
		if(dQLabel == null || initLabel == null || aCorDQSLabel == null || zQLabel == null){
			return;
		}
		if(initSuccess){
			initLabel.setForeground(green);
		}else{
			initLabel.setForeground(red);
			
		}
		String dq = phyinfo.getDq();
		if(dq == null || dq.isEmpty()){
			return;
		}
		if(dq.toLowerCase().equals("pass")){
			dQLabel.setForeground(green);
		}else{
			dQLabel.setForeground(red);
		}
		
		String acorDqs = phyinfo.getAcordqs();
		// AC/DQS counts as passing only when its value is exactly "/"; any other text, "pass"
		// included, turns the label red.
		if(acorDqs.toLowerCase().equals("/")){
			aCorDQSLabel.setForeground(green);
		}else{
			aCorDQSLabel.setForeground(red);
		}
		
		String zq = phyinfo.getZq();
		// ZQ passes on "pass" in any case, e.g. "PASS" or "Pass"; anything else is red.
		if(zq.toLowerCase().equals("pass")){
			zQLabel.setForeground(green);
		}else{
			zQLabel.setForeground(red);
		}
		
	}
	
	// The init value counts as success only when all of its digits are '0'.
	private static boolean updateInitSuccess(phyInfo phyinfo){
		boolean initSuccess = true;
		char[] initArray = null;
		if(phyinfo.getInit().startsWith("0x")){
			initArray = phyinfo.getInit().substring(2).toCharArray();
		}else{
			initArray = phyinfo.getInit().toCharArray();
		}
		
		for(int i=0;i < initArray.length;i++){
			if(initArray[i]!='0'){
				initSuccess = false;
				break;
			}
		}
		return initSuccess;
	}
	/**
	 * Create a button of the button composite.
	 */
	protected Button createButton(Composite buttonComp, String label) {
		Button button = new Button(buttonComp, SWT.NONE);
		button.setText(label);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_CENTER);
		// Keeps each button at least 100 pixels wide while it stays centered in its grabbed cell.
		layoutData.minimumWidth = 100;
		button.setLayoutData(layoutData);
		return button;
	}
 
	/**
	 * Fill up the button composite with buttons
	 * 
	 * @return the buttons
	 */
	protected List<Button> createButtons(Composite buttonComp) {
		List<Button> buttons = new ArrayList<Button>();
		fillButtons(buttonComp, buttons);
		return buttons;
	}

	/**
	 * Create the button control.
	 */
	protected void createButtonsControl(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_END);
		layoutData.horizontalSpan = 3;
		buttonComp.setLayoutData(layoutData);
		List<Button> buttons = createButtons(buttonComp);
		// One equal-width column per button, so every button fillButtons adds sits on a single
		// row.
		buttonComp.setLayout(new GridLayout(buttons.size(), true));
		
	}

	@Override
	protected void createContents(Composite parent) {
		
		// Stored statically so the static createPartControl can later place the results under this
		// parent.
		DdrCheckComposite.parent = parent;
		
		// Label plus combo spanning 3, label plus text spanning 2 plus button, each fills one row
		// of the 4-column grid from createLayout.
		createFlashTypeEditor(parent, null);
		createFileEditor(parent);
		
		IDeviceSetting setting = getBurner().getBurnContext().getDeviceSetting();
		
		// The programmer-file row appears only for an UnknownDevice that either runs on the CA
		// platform or supports burning through libbootrom.
		if(setting instanceof UnknownDevice
				&& (getBurner().getBurnContext().getPlatformType() == PlatformType.CA 
				|| ((UnknownDevice)setting).isSupportBurnByLibBootrom())){
			createProgrammerFileText(parent);
		}
		
		createButtonsControl(parent);
		// Runs last because it fills flashTypeCombo, which createFlashTypeEditor must already have
		// created.
		initData();
	}

	protected void initData() {
		IBootBurner burner = getBurner();
		String[] flashNames = burner.getBurnContext().getDeviceSetting().getFlashSetting().getFlashNames(burner);
		// Shows only the third flash name, so getFlashNames must return at least three entries.
		flashTypeCombo.setItems(new String[]{flashNames[2]});
		flashTypeCombo.select(0);
	}

	protected void createFileEditor(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(BurnComposite.LABEL_FILE);

		fileText = new Text(parent, SWT.BORDER);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		fileText.setLayoutData(layoutData);

		// A non-blank path goes to the burner; text that is only whitespace is reset to empty and
		// not passed on.
		fileText.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				String filePath = fileText.getText();
				if (filePath.trim().length() == 0) {
					fileText.setText("");
				} else {
					getBurner().setFile(filePath);
				}
			}
		});
		// Disabled so the path can only come from the browse dialog or updateFileEditor.
		fileText.setEnabled(false);

		browseButton = new Button(parent, SWT.NONE);
		browseButton.setText(BurnComposite.LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String text = fileText.getText();
				if (!text.equals("")) {
					// Opens the dialog on the current path when there is one.
					dialog.setFileName(text);
				}
				String filePath = dialog.open();
				// A cancelled dialog returns null and leaves both the field and the burner
				// unchanged.
				if (filePath != null) {
					fileText.setText(filePath);
					getBurner().setFile(filePath);
				}
			}
		});
	}

	protected void updateFileEditor(Composite parent, String filePath) {
		// Setting the text fires the Modify listener above, which then hands a non-blank path to
		// the burner.
		fileText.setText(String.valueOf(filePath));
	}

	protected void createFlashTypeEditor(Composite parent, FlashType flashType) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(BurnComposite.LABEL_FALSH_TYPE);

		flashTypeCombo = new Combo(parent, SWT.READ_ONLY);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		layoutData.horizontalSpan = 3;
		flashTypeCombo.setLayoutData(layoutData);

		flashTypeCombo.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				handleFlashTypeChanged();
			}
		});
	}

	/**
	 * The burner's flash type is looked up by the fixed key "ddr", the same lookup fillButtons
	 * does.
	 */
	protected void handleFlashTypeChanged() {
		int index = flashTypeCombo.getSelectionIndex();
		if (index == -1) {
			index = 0;
		}
		IBootBurner burner = getBurner();
		FlashType flashType = burner.getBurnContext().getDeviceSetting().getFlashSetting().findFlashType(burner, "ddr");
		burner.setFlashType(flashType);
	}

	/**
	 * Maps two combo labels to enum names before comparing, e.g. an item "SPI NOR" becomes
	 * FlashType.spi.name() and is selected when flashType is spi. If several items match, the last
	 * one stays selected.
	 */
	protected void updateFlashType(Composite parent, FlashType flashType) {
		for (int i = 0; i < flashTypeCombo.getItemCount(); i++) {
			String flashName = flashTypeCombo.getItem(i);
			if (flashName.equalsIgnoreCase("spi nand/nand")) {
				flashName = FlashType.nand.name();
			} else if (flashName.equalsIgnoreCase("spi nor")) {
				flashName = FlashType.spi.name();
			}
			if (flashType.name().equalsIgnoreCase(flashName)) {
				flashTypeCombo.select(i);
			}
		}
		handleFlashTypeChanged();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(4, false);
	}

	@Override
	protected void disableUI() {
		// The adapter's reload button and serial selection are disabled even when this composite
		// is already disposed; only the local buttons are skipped.
		IUIAdapter adapter = getUIAdapter();
		adapter.disableReloadButton();
		adapter.disableSerialSelection();

		if (isDisposed()){
			return;
		}
		if (burnButton != null
				&& !burnButton.isDisposed()) {
			burnButton.setEnabled(false);
		}
		if (browseButton != null
				&& !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}
	}
	
	@Override
	protected void enableButtons() {
		// Only the burn button is re-enabled here; the browse button is handled by enableUI.
		if (burnButton != null
				&& !burnButton.isDisposed()) {
			burnButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		IUIAdapter adapter = getUIAdapter();
		adapter.enableReloadButton();
		adapter.enableSerialSelection();

		if (isDisposed()){
			return;
		}
		enableButtons();
		if (browseButton != null
				&& !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}
	}

	/**
	 * Sets the flash type to "ddr" when the button is built, so the burner is configured before
	 * the first click.
	 */
	protected void fillButtons(Composite buttonComp, final List<Button> buttons) {
		burnButton = createButton(buttonComp, BurnComposite.LABEL_DDRCHECK);
		IBootBurner burner = getBurner();
		FlashType flashType = burner.getBurnContext().getDeviceSetting().getFlashSetting().findFlashType(burner, "ddr");
		burner.setFlashType(flashType);
		burnButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// Disabled before burn() starts, which stops a second click from starting another
				// run; enableButtons turns it back on.
				burnButton.setEnabled(false);
				burn();
			}
		});
		buttons.add(burnButton);
	}

	protected void handleBrwoseFileCA() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String text = programmerFileText.getText();
		if (!text.equals("")) {
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		// The field always shows the chosen path, but the burner gets it only when the file
		// exists; the cast needs the burner to be an AbstractBurner.
		if (filePath != null) {
			programmerFileText.setText(filePath);
			File bootFile = new File(filePath);
			if (bootFile.exists()) {
				((AbstractBurner) getBurner()).setProgrammerFile(filePath);
			}
		}
	}
	
	protected void createProgrammerFileText(Composite parent) {
		Label programmerFileLabel = new Label(parent, SWT.NONE);
		programmerFileLabel
				.setText(Messages.FastbootComposite_LABEL_PROGRAMER_FILE);

		programmerFileText = new Text(parent, SWT.BORDER);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		// Disabled, so only handleBrwoseFileCA can fill it.
		programmerFileText.setEnabled(false);
		programmerFileText.setLayoutData(layoutData);

		programmerFileBrowseButton = new Button(parent, SWT.NONE);
		programmerFileBrowseButton.setLayoutData(new GridData());
		programmerFileBrowseButton.setText(BurnComposite.LABEL_BROWSE);
		programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				handleBrwoseFileCA();
			}
		});
	}
	
	/**
	 * Clicking the link opens an information dialog titled with the link text and showing info; a
	 * null info shows a warning instead. Hover events do nothing.
	 */
	private static void addHyperlinkListenerToView(ImageHyperlink imageHyperlink,String info){
		imageHyperlink.addHyperlinkListener(new IHyperlinkListener(){
			@Override
			public void linkExited(HyperlinkEvent e) {
			}
			
			@Override
			public void linkEntered(HyperlinkEvent e) {
				
			}
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if(info==null){
					MessageDialog.openWarning(Display.getCurrent()
							.getActiveShell(), Messages.FASTBOOT_WARNING_Title,Messages.LightView_Read_File_ERROR);
					return;
				}
				MessageDialog.openInformation(Display.getCurrent()
						.getActiveShell(), imageHyperlink.getText(), info);
			}
		});
	}
}
