/*
 * Shows a scrollable Eclipse view listing boot and burn stages as hyperlinks, each opening a
 * dialog with troubleshooting text for that stage. createPartControl first builds the labels. It
 * then calls readInformationFromFile, which loads a Chinese or English text file, cuts it into
 * sections and assigns each section to a field by matching the labels' own texts. Only after that
 * are the listeners attached. Each listener captures its section string at attach time, so this
 * order matters: a section read later would never reach its link.
 */
package com.quanenix.burn.views;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.util.Locale;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.part.ViewPart;

public class LightView extends ViewPart {

	/**
	 * The view id is the fully qualified class name.
	 */
	public static final String ID = LightView.class.getName();

	/**
	 * Chinese-locale debug text; any other locale reads the _EN file below.
	 */
	static final String LIGHT_DEBUG_FILE = "Resources/Common/LightDebugInfo/LightDebugInfo.txt";
	static final String LIGHT_DEBUG_FILE_EN = "Resources/Common/LightDebugInfo/LightDebugInfo_EN.txt";
	private ImageHyperlink cpuLbl;
	private ImageHyperlink bootromLbl;
	private ImageHyperlink serialLbl;
	private Label bootFromLbl;
	private Label caTypeLbl;
	private ImageHyperlink readEmmcLbl;
	private ImageHyperlink readSDLbl;
	private ImageHyperlink ddrInitLbl;
	private ImageHyperlink ddrTrainingLbl;
	private ImageHyperlink fastbootStartLbl;
	private ImageHyperlink flashTypeMatchLbl;
	private ImageHyperlink emmcFlash;
	private ImageHyperlink nandFlash;
	private ImageHyperlink tftplbl;

	/**
	 * Section texts filled by readInformationFromFile; each stays null when no section matches,
	 * which the link handler turns into a warning.
	 */
	private String cpuInfo;
	private String bootromInfo;
	private String serialInfo;
	private String readEmmcSDInfo;
	private String ddrInitInfo;
	private String ddrTrainingInfo;
	private String fastbootStartInfo;
	private String flashTypeMatchInfo;
	private String emmcFlashInfo;
	private String nandFlashInfo;
	private String tftpInfo;
	private Composite composite;

	@Override
	public void createPartControl(Composite parent) {

		Image whiteLigth = Activator.getImage("icons/white_light.png"); //$NON-NLS-1$
		ScrolledComposite  scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);  
		 GridData scrollableLayoutData = new GridData(GridData.FILL_BOTH);
		 scrolledComposite.setLayoutData(scrollableLayoutData);
		 scrolledComposite.setExpandHorizontal(true);
		 scrolledComposite.setExpandVertical(true);
		 // The content grows to fill the view but never shrinks below 175 by 550 pixels; below
		 // that size the always-visible scrollbars take over.
		 scrolledComposite.setMinWidth(175);  
		 scrolledComposite.setMinHeight(550);  		
		 scrolledComposite.setAlwaysShowScrollBars(true);   
		composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
		GridData gd =new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		scrolledComposite.setContent(composite);
		// The boot-from and CA-type entries are plain labels with no link and no dialog.
		bootFromLbl = new Label(composite, SWT.NONE);
		bootFromLbl.setText(Messages.LightView_BootFrom);

		caTypeLbl = new Label(composite, SWT.NONE);
		caTypeLbl.setText(Messages.LightView_CAType);
		
		serialLbl = new ImageHyperlink(composite, SWT.NONE);
		serialLbl.setUnderlined(true);
		serialLbl.setText(Messages.LightView_Serial);
		serialLbl.setImage(whiteLigth);

		cpuLbl = new ImageHyperlink(composite, SWT.NONE);
		cpuLbl.setUnderlined(true);
		cpuLbl.setImage(whiteLigth);
		cpuLbl.setText(Messages.LightView_Cpu);

		readEmmcLbl = new ImageHyperlink(composite, SWT.NONE);
		readEmmcLbl.setUnderlined(true);
		readEmmcLbl.setText(Messages.LightView_ReadEmmc);
		readEmmcLbl.setImage(whiteLigth);

		readSDLbl = new ImageHyperlink(composite, SWT.NONE);
		readSDLbl.setUnderlined(true);
		readSDLbl.setText(Messages.LightView_ReadSD);
		readSDLbl.setImage(whiteLigth);

		bootromLbl = new ImageHyperlink(composite, SWT.NONE);
		bootromLbl.setUnderlined(true);
		bootromLbl.setText(Messages.LightView_Bootrom);
		bootromLbl.setImage(whiteLigth);

		ddrInitLbl = new ImageHyperlink(composite, SWT.NONE);
		ddrInitLbl.setUnderlined(true);
		ddrInitLbl.setText(Messages.LightView_DDRInit);
		ddrInitLbl.setImage(whiteLigth);

		ddrTrainingLbl = new ImageHyperlink(composite, SWT.NONE);
		ddrTrainingLbl.setUnderlined(true);
		ddrTrainingLbl.setText(Messages.LightView_DDRTraining);
		ddrTrainingLbl.setImage(whiteLigth);

		fastbootStartLbl = new ImageHyperlink(composite, SWT.NONE);
		fastbootStartLbl.setUnderlined(true);
		fastbootStartLbl.setText(Messages.LightView_FastbootStart);
		fastbootStartLbl.setImage(whiteLigth);

		flashTypeMatchLbl = new ImageHyperlink(composite, SWT.NONE);
		flashTypeMatchLbl.setUnderlined(true);
		flashTypeMatchLbl.setText(Messages.LightView_FlashTypeMatch);
		flashTypeMatchLbl.setImage(whiteLigth);

		emmcFlash = new ImageHyperlink(composite, SWT.NONE);
		emmcFlash.setUnderlined(true);
		emmcFlash.setText(Messages.LightView_EmmcFlash);
		emmcFlash.setImage(whiteLigth);
		
		nandFlash = new ImageHyperlink(composite, SWT.NONE);
		nandFlash.setUnderlined(true);
		nandFlash.setText(Messages.LightView_NandFlash);
		nandFlash.setImage(whiteLigth);
		
		tftplbl = new ImageHyperlink(composite, SWT.NONE);
        tftplbl.setUnderlined(true);
        tftplbl.setText(Messages.LightView_Tftp);
        tftplbl.setImage(whiteLigth);
 
		// Must run after every label exists, because sections are matched against label texts, and
		// before the listeners below, which copy the current field values.
		readInformationFromFile();

		addHyperlinkListenerToView(serialLbl, serialInfo);
		addHyperlinkListenerToView(cpuLbl, cpuInfo);
		// eMMC and SD reads share one section.
		addHyperlinkListenerToView(readEmmcLbl, readEmmcSDInfo);
		addHyperlinkListenerToView(readSDLbl, readEmmcSDInfo);
		addHyperlinkListenerToView(bootromLbl, bootromInfo);
		addHyperlinkListenerToView(ddrInitLbl, ddrInitInfo);
		addHyperlinkListenerToView(ddrTrainingLbl, ddrTrainingInfo);
		addHyperlinkListenerToView(fastbootStartLbl, fastbootStartInfo);
		addHyperlinkListenerToView(flashTypeMatchLbl, flashTypeMatchInfo);
		addHyperlinkListenerToView(emmcFlash, emmcFlashInfo);
		addHyperlinkListenerToView(nandFlash, nandFlashInfo);
		addHyperlinkListenerToView(tftplbl, tftpInfo);

	}

	private void addHyperlinkListenerToView(final ImageHyperlink imageHyperlink, final String info) {
		imageHyperlink.addHyperlinkListener(new IHyperlinkListener() {
			
			@Override
			public void linkExited(HyperlinkEvent e) {
			}
			
			@Override
			public void linkEntered(HyperlinkEvent e) {
			}
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// A null section means the file was missing or empty, or had no matching block, so
				// a warning is shown instead.
				if (info == null) {
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
							Messages.FASTBOOT_WARNING_Title, Messages.LightView_Read_File_ERROR);
					return;
				}
				// The dialog title is the link's own label text.
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
						imageHyperlink.getText(), info);
			}
		});
	}
	
	@Override
	public void setFocus() {
	}

	private void readInformationFromFile() {
		Locale currentLocale = ToolUtils.getCurrentLocale();
		StringBuilder strBuilder = null;
		// Identity comparison works because getCurrentLocale returns the Locale.SIMPLIFIED_CHINESE
		// constant itself for zh_CN.
		if (currentLocale == Locale.SIMPLIFIED_CHINESE) {
			strBuilder = FileUtils.readFromFile(LIGHT_DEBUG_FILE);
		} else {
			strBuilder = FileUtils.readFromFile(LIGHT_DEBUG_FILE_EN);
		}
		// A missing or empty file leaves every section field null.
		if (strBuilder == null || strBuilder.length() == 0) {
			return;
		}
		// The bracket is escaped because split takes a regex, and splitting drops it, so it is put
		// back on each piece. For example, "[Serial] check cable[CPU] reset" yields "", "Serial]
		// check cable" and "CPU] reset", and the empty head is skipped.
		String[] split = strBuilder.toString().split("\\[");
		for (int i = 0; i < split.length; i++) {
			if (split[i].length() > 0) {
				// The first label whose text appears in a piece wins, so branch order matters when
				// one piece mentions several stage names. A later piece matching the same label
				// overwrites an earlier one.
				if (split[i].contains(serialLbl.getText())) {
					serialInfo = "[" + split[i];
				} else if (split[i].contains(cpuLbl.getText())) {
					cpuInfo = "[" + split[i];
				} else if (split[i].contains(bootromLbl.getText())) {
					bootromInfo = "[" + split[i];
				} else if (split[i].contains("Read eMMC/SD")) {
					readEmmcSDInfo = "[" + split[i];
				} else if (split[i].contains(ddrInitLbl.getText())) {
					ddrInitInfo = "[" + split[i];
				} else if (split[i].contains(ddrTrainingLbl.getText())) {
					ddrTrainingInfo = "[" + split[i];
				} else if (split[i].contains(fastbootStartLbl.getText())) {
					fastbootStartInfo = "[" + split[i];
				} else if (split[i].contains(flashTypeMatchLbl.getText())) {
					flashTypeMatchInfo = "[" + split[i];
				} else if (split[i].contains(emmcFlash.getText())) {
					emmcFlashInfo = "[" + split[i];
				} else if (split[i].contains(nandFlash.getText())) {
					nandFlashInfo = "[" + split[i];
				} else if (split[i].contains(tftplbl.getText())) {
				    tftpInfo = "[" + split[i];
				}
			}
		}
	}
	
	/**
	 * The getters hand out the live widgets created in createPartControl; all of them are null
	 * before that method runs.
	 */
	public ImageHyperlink getCpuLbl() {
		return cpuLbl;
	}

	public ImageHyperlink getBootromLbl() {
		return bootromLbl;
	}

	public ImageHyperlink getSerialLbl() {
		return serialLbl;
	}

	public Label getBootFromLbl() {
		return bootFromLbl;
	}

	public Label getCaTypeLbl() {
		return caTypeLbl;
	}

	public ImageHyperlink getReadEmmcLbl() {
		return readEmmcLbl;
	}

	public ImageHyperlink getReadSDLbl() {
		return readSDLbl;
	}

	public ImageHyperlink getDdrInitLbl() {
		return ddrInitLbl;
	}

	public ImageHyperlink getDdrTrainingLbl() {
		return ddrTrainingLbl;
	}

	public ImageHyperlink getFastbootStartLbl() {
		return fastbootStartLbl;
	}

	public ImageHyperlink getFlashTypeMatchLbl() {
		return flashTypeMatchLbl;
	}
	
	public ImageHyperlink getEmmcFlash() {
		return emmcFlash;
	}

	public ImageHyperlink getNandFlash() {
		return nandFlash;
	}
	public Composite getComposite() {
		return composite;
	}

    public ImageHyperlink getTftplbl() {
        return tftplbl;
    }

}
