/*
 * Tab entry that gives the address tab its title and builds its AddressComposite, passing in the
 * tab item recorded by bindTabItem.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.AddressComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class AddressTab implements ITab {

	private TabItem tabItem;

	@Override
	public String getTitle() {
		return Messages.FastbootView_TabAddress;
	}
	@Override
	public Composite createControl(Composite parent, int style, IBurner burner) {
        // tabItem is still null unless bindTabItem ran before this call.
        return new AddressComposite(parent, style, burner, tabItem);
	}
	@Override
	public void bindTabItem(TabItem item) {
		this.tabItem=item;
	}
}
