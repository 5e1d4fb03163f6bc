package com.quanenix.burn.model.badcheck;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Standalone SWT window that stacks a title label, a 50-pixel bad-block bar, a read-only text list
 * of addresses and a push button. createContents builds a fresh, empty BadBlockModel, and nothing
 * shown assigns it addresses. The text list is filled once, at build time, while the bar reads the
 * model again on each repaint. main builds the window and runs its event loop until the shell
 * closes, discarding any exception.
 */
public class BadBlockWindow {

	protected Shell shell;
	private Label labelTitle;
	private Text informationText;
	private Button button;
	private BadBlockModel badBlock;
	
	public static void main(String[] args) {
	    try {
            BadBlockWindow window = new BadBlockWindow();
            window.open();
        } catch (Exception e) {
            
        }
	    
	}

	/**
	 * createContents must run before shell.open, since it creates the shell. The loop dispatches
	 * events, sleeps when idle and returns once the shell is disposed.
	 */
	private void open() {
		final Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void createContents() {
	    badBlock = new BadBlockModel();
		shell = new Shell();
		shell.setSize(800, 600);
		shell.setText("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u793a");
		GridLayout layout = new GridLayout(1, false);
        shell.setLayout(layout);
        Composite composite = new Composite(shell, SWT.BORDER);
        composite.setToolTipText("ssss");
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1,1));
        
        labelTitle = new Label(composite, SWT.NONE);
        labelTitle.setText("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f");
        
		Composite imageComposite = new Composite(composite, SWT.BORDER);
		GridData imageComLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		imageComLayoutData.heightHint = 50;
		imageComposite.setLayoutData(imageComLayoutData);
		imageComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
		imageComposite.addPaintListener(new PaintListener() {
            
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                float[] blockAddress = new float[badBlock.getBadAddress().length];
                int[] startAddress = new int[badBlock.getBadAddress().length];
                for (int i = 0; i < badBlock.getBadAddress().length; i++) {   
                    // Uses the same round-up rule as BadBlockComposite, but the address is cast to
                    // int before the modulo.
                    if ((int) badBlock.getBadAddress()[i] % badBlock.getBlock() != 0) {
                        blockAddress[i] =(float) badBlock.getBadAddress()[i] / badBlock.getBlock() + 1;
                    } else {
                        blockAddress[i] = (float) badBlock.getBadAddress()[i] / badBlock.getBlock();
                    }
                    
                    // Scales the block index by the bar width minus a 4-pixel margin, divided by
                    // the block count. For example, index 2.144 with 128 blocks on an 804-pixel
                    // bar gives x 13.
                    startAddress[i] = (int) (blockAddress[i] * (imageComposite.getSize().x - 4) /(badBlock.getChip() / badBlock.getBlock()));   
                    if(i+1 < badBlock.getBadAddress().length && startAddress[i] != startAddress[i + 1]) {
                        gc.drawLine(startAddress[i], 0, startAddress[i], 60);
                    } 
                    
                    gc.drawLine(startAddress[i], 0, startAddress[i], 60);
                }
            }
        });
		
		informationText = new Text(composite, SWT.MULTI|SWT.READ_ONLY|SWT.BORDER);
		informationText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1,1));
		// Runs at build time over the model created just above, writing each address in decimal
		// followed by CRLF.
		for(int i = 0; i < badBlock.getBadAddress().length; i++) {
		    String s = Long.toString(badBlock.getBadAddress()[i]);
	        if(s != null) {
	            informationText.append(s);
	            informationText.append("\r\n");
	        }
		}
		
		button = new Button(composite, SWT.PUSH);
		// The button is centred at a fixed 120 by 30 pixels.
		GridData buttonGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		buttonGridData.widthHint = 120;
		buttonGridData.heightHint = 30;
		button.setLayoutData(buttonGridData);
		button.setText("\u951f\u4ecb\u770b\u951f\u65a4\u62f7\u951f\u65a4\u62f7");

	}
}
