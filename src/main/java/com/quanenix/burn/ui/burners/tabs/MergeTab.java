/*
 * Tab entry that takes its title from Messages and builds a MergeComposite from the given parent,
 * style and burner.
 */
package com.quanenix.burn.ui.burners.tabs;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.ui.burners.MergeComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class MergeTab implements ITab {

	public MergeTab() {
	}

	@Override
	public String getTitle() {
		return Messages.FastbootView_TabMerge;
	}

	@Override
	public Composite createControl(Composite parent, int style, IBurner burner) {
		MergeComposite comp = new MergeComposite(parent, style, burner);
        return comp;
	}
	/**
	 * The item is ignored, and the composite is built without one.
	 */
	@Override
	public void bindTabItem(TabItem item) {
	}
}
