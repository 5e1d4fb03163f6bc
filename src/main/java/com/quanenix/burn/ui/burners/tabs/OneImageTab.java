/*
 * Tab entry that builds a OneImageComposite and hands it the tab item stored by bindTabItem.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.OneImageComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class OneImageTab implements ITab {
	private TabItem tabItem;

	public OneImageTab() {
	}

	@Override
	public String getTitle() {
		return Messages.burnImage;
	}

	@Override
	public Composite createControl(Composite parent, int style, IBurner burner) {
		OneImageComposite comp = new OneImageComposite(parent, style, burner);
		// The item is set after construction, so the composite gets null if bindTabItem has not
		// run yet.
		comp.setTabItem(tabItem);
		return comp;
	}

	@Override
	public void bindTabItem(TabItem item) {
		this.tabItem = item;
	}
}
