/*
 * Draws a bar for bad blocks: the whole client area is filled green, then one red vertical line is
 * drawn per bad address. Each line's position is proportional to that address's block index among
 * the chip's blocks. The model belongs to the composite; callers fill it through getBadBlock()
 * setters, and the next paint reads it.
 */
package com.quanenix.burn.model.badcheck;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class BadBlockComposite extends Composite {

    private BadBlockModel badBlock = new BadBlockModel();

	public BadBlockComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout grid = new GridLayout(1, false);
        setLayout(grid);
        createContents(this);
	}
	
	private void createContents(final Composite parent) {
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		parent.addPaintListener(new PaintListener() {
            
            @Override
            public void paintControl(PaintEvent e) {
                handlePaint(e);
            }
        });
	}
	
	protected void handlePaint(PaintEvent e) {
		Composite control = (Composite) e.widget;
        GC gc = e.gc;
        // Lines span the full control height, and 4 pixels are taken off the width as a margin.
        int bottomY = control.getSize().y;
        int margin = 4;
        int clientAreaX = control.getSize().x - margin;
        gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GREEN));
        gc.fillRectangle(control.getClientArea());
        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        float[] indexes = new float[getBadBlock().getBadAddress().length];
        int[] xOffset = new int[getBadBlock().getBadAddress().length];
        int block = getBadBlock().getBlock();
        for (int i = 0; i < getBadBlock().getBadAddress().length; i++) {
            long address = getBadBlock().getBadAddress()[i];
            // An address that is not a multiple of the block size gets 1 added to its fractional
            // quotient. With block 524288, address 600000 gives about 2.144, while 1048576 gives
            // exactly 2.0.
            if( address % block != 0) {
                indexes[i] =(float) address / block + 1;
            } else {
                indexes[i] = (float) address / block;
            }
            
            // chip/block is the block count. A 64 MiB chip has 128 blocks, so index 2.144 gives
            // about 0.01675, and with clientAreaX 800 that is x 13. chip must be above its default
            // of 0 for lines to fall inside the bar.
            double percent = indexes[i] * 1.0 / (getBadBlock().getChip() / block);
            xOffset[i] = (int) (percent * clientAreaX);
            if (i+1 < xOffset.length && xOffset[i] != xOffset[i+1]) {
                gc.drawLine(xOffset[i], 0, xOffset[i], bottomY);
            }
            
            gc.drawLine(xOffset[i], 0, xOffset[i], bottomY);
        }
	}
	
	public BadBlockModel getBadBlock() {
        return badBlock;
    }
}
