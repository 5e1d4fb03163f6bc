/*
 * Holds what a burn needs, namely the device settings, the partition list and the programmer file,
 * and assigns them through the setters in the constructor. Subclasses supply three steps: actions
 * while in bootrom, waiting for boot, and actions once booted.
 */
package com.quanenix.burn.proxies;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.devices.IDeviceSetting;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractBurnProxy {

	protected IDeviceSetting device;
	/**
	 * The list is kept as the reference the caller passed in, so the caller and this proxy share
	 * it.
	 */
	protected ArrayList<PartitionItem> partitions;
	protected File programmerFile;

	public AbstractBurnProxy(IDeviceSetting device, ArrayList<PartitionItem> partitions, File programmerFile) {
		setDevice(device);
		setPartitions(partitions);
		setProgrammerFile(programmerFile);
	}

	public abstract void doActionsInBootrom();

	public abstract void waitForBoot();

	public abstract void doActionsInBoot();

	public IDeviceSetting getDevice() {
		return device;
	}

	public void setDevice(IDeviceSetting device) {
		this.device = device;
	}

	public ArrayList<PartitionItem> getPartitions() {
		return partitions;
	}

	public void setPartitions(ArrayList<PartitionItem> partitions) {
		this.partitions = partitions;
	}

	public File getProgrammerFile() {
		return programmerFile;
	}

	public void setProgrammerFile(File programmerFile) {
		this.programmerFile = programmerFile;
	}

}
