package com.quanenix.platform.api;

import com.quanenix.platform.api.chips.Chip;

import java.io.File;
import java.util.List;

/**
 * Registered as an OSGi service by PlatformCoreActivator for the bundle's lifetime. Devices are
 * addressed by name, both for the current selection and for chip lookup.
 */
public interface IDeviceManager {

	/**
	 * add {@link IDeviceChangedListener}
	 *
	 * @param listener
	 */
	void addDeviceChangedListener(IDeviceChangedListener listener);

	/**
	 * remove {@link IDeviceChangedListener}
	 *
	 * @param listener
	 */
	void removeDeviceChangedListener(IDeviceChangedListener listener);

	/**
	 * get current device name
	 *
	 * @return device name
	 */
	String getCurrentDevice();

	/**
	 * get all device name
	 *
	 * @return
	 */
	List<String> getAllDevices();

	/**
	 * load device
	 *
	 * @param deviceFolder
	 * @param checkTimeStamps check if need to reload device content
	 * @throws Exception
	 */
	void updateDevices(File deviceFolder, boolean checkTimeStamps)
			throws Exception;

	/**
	 * set current used device
	 *
	 * @param name
	 */
	void setCurrentDevice(String name);

	/**
	 * find {@link Chip} by the given name
	 * 
	 * @param name search name
	 * @return {@link Chip}
	 */
	Chip findChipByName(String name);
}
