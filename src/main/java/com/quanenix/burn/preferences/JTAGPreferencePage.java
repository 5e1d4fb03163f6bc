/*
 * Preference page for the JTAG adapter board: it offers a combo of board models chosen by the
 * current chip product line and, on STB chips, a button that starts and stops a signal test
 * through the native JTAG library. The combo saves into the plugin store under the board-model
 * key, which the signal-test handler reads back through FastbootPreferences. CAM chips get an
 * empty page, and dispose stops a running test and resets the JTAG rate.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class JTAGPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, PreferenceConstants {
	public static final String ID = "com.quanenix.burn.preferences.JTAGPreferencePage";

	private static final String [][] JTAGSMALLMODELTYPELIST = 
	{{"STBUSB2JTAG VER.B / VER.C", "STBUSB2JTAG VER.B / VER.C"}, { "STBUSB2JTAG VER.A", "STBUSB2JTAG VER.A" }};
	
	public static String [][] getJTAGSMALLMODELTYPELIST()
	{
		// clone copies only the outer array; the inner label/value pairs are still shared with the
		// constant.
		return JTAGSMALLMODELTYPELIST.clone();
	}

	private static final String [][] JTAGSMALLMODELTYPELIST1 =  
	{{"STBUSB2JTAG VER.B / VER.C", "STBUSB2JTAG VER.B / VER.C"} };
	private static final String [][] JTAGSMALLMODELTYPELIST_TV =  
		{{"STVUSB2JTAG", "STVUSB2JTAG"} }; 

	/**
	 * TV chips get only the STVUSB2JTAG entry; other chips get only VER.B / VER.C when
	 * FastbootView reports branch series 3, otherwise both VER.B / VER.C and VER.A.
	 */
	public static String[][] getJtagSmallModelTypeList()
	{
		String [][] entryNamesAndValues = null;
		String chip = FastbootView.getCurrentChipType();
		if (ProductLine.PRODUCTLINE.TV.name().equalsIgnoreCase(chip)){
			entryNamesAndValues = JTAGSMALLMODELTYPELIST_TV;
		}else{
			if (FastbootView.isChipBranchSeries3()){
				entryNamesAndValues=JTAGSMALLMODELTYPELIST1;
			}else{
				entryNamesAndValues=JTAGSMALLMODELTYPELIST;
			}
		}
		return entryNamesAndValues;
	}
	private Button jtagSmallModelButton;
    public JTAGPreferencePage() {
        // FLAT style leaves the editors in the layouts their groups set up rather than aligning
        // them into one page-wide grid.
        super(FLAT);
    }

    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(FastbootPreferences.getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
    	
    	String chip = FastbootView.getCurrentChipType();
    	if (ProductLine.PRODUCTLINE.CAM.name().equalsIgnoreCase(chip)){
    		// no JTAG settings for CAM chips
    		return;
    	}
        Composite parent = getFieldEditorParent();
        parent.setLayout(new GridLayout(1, false));
        {
            Group jtagCommonadGroup = new Group(parent, SWT.NONE);
            jtagCommonadGroup.setLayout(new GridLayout(2, false));
            jtagCommonadGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            jtagCommonadGroup.setText(com.quanenix.burn.Messages.JTAGPreferencePage_Title);
            // Only STB chips get the test row, so jtagSmallModelButton stays null for other
            // product lines.
            if (ProductLine.PRODUCTLINE.STB.name().equalsIgnoreCase(chip)){
            	createStbJtagTestSignel(jtagCommonadGroup);
            }

            // The combo's entries follow the chip read when the page is created; its selection is
            // stored under the board-model key.
            ComboFieldEditor jtagSmallModelCombo = new ComboFieldEditor(PRE_JTAG_SMALL_BOARD_MODEL,
                    com.quanenix.burn.Messages.JTAGPreferencePage_JtagSmallBoardModel, getJtagSmallModelTypeList(),
                    jtagCommonadGroup);
            addField(jtagSmallModelCombo);
        }
    }
    
    
	public void createStbJtagTestSignel(Group jtagCommonadGroup){
    	Label jtagSmallModellable = new Label(jtagCommonadGroup,SWT.NONE);
        jtagSmallModellable.setText(com.quanenix.burn.Messages.JTAGPreferencePage_JTAGTestSignel);
        jtagSmallModelButton = new Button(jtagCommonadGroup, SWT.NONE);
        jtagSmallModelButton.setText(com.quanenix.burn.Messages.JTAGPreferencePage_Start);
        jtagSmallModelButton.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
            }

            @Override
            public void mouseDown(MouseEvent e)
            {
            	
            	// A worker is constructed and discarded before its static print and cancel
            	// callbacks are registered with the native library; the registration repeats on
            	// every press.
            	new CallLibJTAGWorker(null, null, null);
        		LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
        		LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);

                // The button caption holds the test state: Start begins the test and Stop ends it,
                // and the caption flips only when the native call reports success, so a failed
                // call leaves the button as it was.
                if (jtagSmallModelButton.getText().equals(com.quanenix.burn.Messages.JTAGPreferencePage_Start))
                {
                	// Reads the saved setting, not the combo's current selection, so a model
                	// chosen but not yet applied does not count here.
                	String jtagsmallboradMode = FastbootPreferences.getJtagSmallBoradModel();
                	int ft2232Chip =0;
                	// Chip index 0 for VER.B / VER.C; any other saved model, such as VER.A,
                	// selects 1.
                	if (jtagsmallboradMode.equals(JTAGSMALLMODELTYPELIST[0][0]))
                	{
                		ft2232Chip =0;
                	}
                	else
    	            {
                		ft2232Chip =1;
    	            }	   
                	CallLibJTAGWorker.jtag_SetFT2232Chip(ft2232Chip);
            		 boolean isStart = CallLibJTAGWorker.jtag_StartSignalTest();
            		if (isStart)
            		{
            			jtagSmallModelButton.setText(com.quanenix.burn.Messages.JTAGPreferencePage_Stop);
            		}

                }
                else if (jtagSmallModelButton.getText().equals(com.quanenix.burn.Messages.JTAGPreferencePage_Stop))
                {
            		boolean isEnd = CallLibJTAGWorker.jtag_StopSignalTest();	
            		if (isEnd)
            		{
            			jtagSmallModelButton.setText(com.quanenix.burn.Messages.JTAGPreferencePage_Start);
            		}
                }
            }
            
            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
            }
        });

    }
        @Override
    public void dispose()
    {
    	// Only STB pages created the button, so the same chip check guards its use; a test still
    	// running when the page closes is stopped first.
    	String chip = FastbootView.getCurrentChipType();
    	if (ProductLine.PRODUCTLINE.STB.name().equalsIgnoreCase(chip)){
	    	if (jtagSmallModelButton.getText().equals(com.quanenix.burn.Messages.JTAGPreferencePage_Stop))
	        {
	    		CallLibJTAGWorker.jtag_StopSignalTest();
	        }
	    	
	    	// The rate is reset whenever an STB page closes, whether or not a test ran;
	    	// super.dispose runs last so the button still exists while its caption is read.
	    	FastbootView.setJtagRate();
    	}
    	
        super.dispose();
    }

}
