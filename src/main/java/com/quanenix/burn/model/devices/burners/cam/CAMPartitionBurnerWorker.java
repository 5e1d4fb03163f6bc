/*
 * Adapts the partition burner worker's network setup to CAM boards. It waits eight seconds for the
 * PHY, sends "usb start" for USB-to-net transfer, and then sends the built net commands one by
 * one.
 */
package com.quanenix.burn.model.devices.burners.cam;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.NetCommand;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.PartitionBurnerWorker;

import java.io.IOException;

public class CAMPartitionBurnerWorker extends PartitionBurnerWorker {

	public CAMPartitionBurnerWorker(IBurner burner) {
		super(burner);
	}

	@Override
	protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
		infoln("waiting phy ready, it will take 8s.");
		try {
			Thread.sleep(8000);
		} catch (InterruptedException ex) {
		}
		try {
			if (transferWay == TransferWay.UsbTransNet) {
				String usbTransNetCmd = "usb start";
				if (!sendCommand(usbTransNetCmd)) {
					returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
					return false;
				}
			}
			NetCommand[] commands = buildNetCommands(transferWay);
			if (commands == null) {
				return false;
			}
			// The commands are sent in array order, and sending stops at the first command that
			// fails, so the commands after it are never sent.
			for (NetCommand command : commands) {
				if (!sendCommand(command)) {
					return false;
				}
			}
		} catch (IOException ex) {
			return false;
		}
		return true;
	}
}
