/*
 * Single-method callback, registered through IDeviceManager, that receives the changed Chip.
 */
package com.quanenix.platform.api;

import com.quanenix.platform.api.chips.Chip;

public interface IDeviceChangedListener {
	void deviceChanged(Chip device);
}
