/*
 * Tab entry that builds an EmmcComposite and picks its title from the UFS support flag.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.EmmcComposite;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class EmmcTab implements ITab {

	public EmmcTab() {
	}

	@Override
	public String getTitle() {
		// The flag is read on every call: when isSupportUfsSeries() is true the combined
		// eMMC-and-UFS title is returned, otherwise the eMMC-only one.
		return FastbootView.isSupportUfsSeries() ? Messages.FastbootView_TabeMMCAndUFS
				: Messages.FastbootView_TabeMMC;
	}
    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        return new EmmcComposite(parent, style, burner);
    }
	/**
	 * The item is ignored.
	 */
	@Override
	public void bindTabItem(TabItem item) {
	}
}
