/*
 * USB proxy that passes its arguments to the base constructor and leaves all three burn steps
 * empty, so calling them does nothing.
 */
package com.quanenix.burn.proxies;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.devices.IDeviceSetting;

import java.io.File;
import java.util.ArrayList;

public class USBBurnProxy extends AbstractBurnProxy {

	public USBBurnProxy(IDeviceSetting device, ArrayList<PartitionItem> partitions, File programmerFile) {
		super(device, partitions, programmerFile);
	}

	@Override
	public void doActionsInBootrom() {
	}

	@Override
	public void waitForBoot() {
	}

	@Override
	public void doActionsInBoot() {
	}

}
