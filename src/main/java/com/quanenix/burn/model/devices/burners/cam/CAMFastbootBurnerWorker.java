/*
 * Fastboot burner worker for CAM boards that keeps every behaviour of its parent and passes the
 * frame setting and burner through.
 */
package com.quanenix.burn.model.devices.burners.cam;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.serial.workers.FastbootBurnerWorker;

public class CAMFastbootBurnerWorker extends FastbootBurnerWorker {

	public CAMFastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner) {
		super(frameSetting, burner);
	}
}
