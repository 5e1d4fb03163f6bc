/*
 * Tab entry that uses the upload label as its title and builds an UploadCompsite, handing it the
 * tab item stored by bindTabItem.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.UploadCompsite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class UploadTab implements ITab {
	private TabItem tabItem;

	public UploadTab() {
	}

	@Override
	public String getTitle() {
		return Messages.uploadImage;
	}

	@Override
	public Composite createControl(Composite parent, int style, IBurner burner) {
		UploadCompsite comp = new UploadCompsite(parent, style, burner);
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
