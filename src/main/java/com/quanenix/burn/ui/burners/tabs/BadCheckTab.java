/*
 * Tab entry that takes its title from Messages and builds a BadCheckComposite from the given
 * parent, style and burner.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.BadCheckComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class BadCheckTab implements ITab {

	public BadCheckTab() {
	}

	@Override
	public String getTitle() {
		return Messages.BadCheckTab_Title;
	}
    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        return new BadCheckComposite(parent, style, burner);
    }

	/**
	 * The item is ignored, and the composite is built without one.
	 */
	@Override
	public void bindTabItem(TabItem item) {
	}
}
