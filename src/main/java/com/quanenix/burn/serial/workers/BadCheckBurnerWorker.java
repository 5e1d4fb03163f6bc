/*
 * Runs NAND maintenance over the serial link using AddressBurnerWorker's boot download. eraseBad
 * sends "nand scrub" and check sends "nand bad". Each one runs initBoard first and continues only
 * if the boot output mentions a NAND. Both log usage, clear and refill the shared content buffer,
 * and report progress to the UI monitor. They store success and the collected output on the
 * monitor's event.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class BadCheckBurnerWorker extends AddressBurnerWorker{
	 /**
	  * Because the buffer is static, every worker instance shares it, and each operation clears it
	  * before appending.
	  */
	 private static StringBuilder content = new StringBuilder();

	public BadCheckBurnerWorker(IChecker checker) {
		super(checker);
	}
	
	public boolean initBoard() throws IOException, ReceiveTimeOutException {
		debugPrintln("InitBoard Start");
		deleteContent(serialReceived);
		// The boot download result is returned as is, so a failed download ends either operation
		// early.
		if (!bootDownload(null)) {
			return false;
		}
		return true;
	}

	public boolean eraseBad(IProgressMonitor uimonitor) throws ReceiveTimeOutException, IOException {
		
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Nand Scrub", 
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionInfo = getVersionInfo("Nand Scrub");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		
		// The event is marked failed first, so every early return below leaves it unsuccessful.
		monitor.getEvent().setSuccess(false);
		setProgressMonitor(uimonitor);
		uimonitor.beginTask("Erase Bad Blocks", 100);
		deleteContent(content);
		uimonitor.setTaskName("Init Board");
		boolean initBoard = initBoard();
		if (!initBoard) {
			return false;
		}
		// internalWorked adds fractions of the 100 units: 0.2 here plus 0.6 later, 0.8 units in
		// total.
		uimonitor.internalWorked(0.2);
		String received = getCurReceived();
		content.append(received);
		// The match ignores case, so "nand" or "Nand" in the boot output also counts. Without a
		// match, no command is sent.
		if (received.toUpperCase().indexOf("NAND") == -1) {
			warningln("No Nand Found.");
			return false;
		}
        uimonitor.setTaskName("Sending nand scrub command.");
        uimonitor.internalWorked(0.6);
        boolean sendCommand = sendCommand("nand scrub", 10000);
		if (!sendCommand) {
			warningln("Failed to execute nand scrub command.");
			return false;
		}
		content.append(getCurReceived());
		monitor.getEvent().setSuccess(true);
		monitor.getEvent().setMessage(content.toString());
		infoln("Nand scrub successful.");
		return true;
	}

	public boolean check(IProgressMonitor uimonitor) throws ReceiveTimeOutException, IOException {
		
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Bad Check", 
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionInfo = getVersionInfo("Bad Check");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		
		// The finally block calls done() on every exit, including early returns and exceptions.
		try {
			monitor.getEvent().setSuccess(false);
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Check Bad Blocks", 100);
			deleteContent(content);
			uimonitor.setTaskName("Init Board");
			boolean initBoard = initBoard();
			if (!initBoard) {
				return false;
			}
			uimonitor.internalWorked(0.2);
			String received = getCurReceived();
			content.append(received);
			if (received.toUpperCase().indexOf("NAND") == -1) {
				warningln("No Nand Found.");
				return false;
			}
	        uimonitor.setTaskName("Sending Check command.");
	        uimonitor.internalWorked(0.6);
			boolean sendCommand = sendCommand("nand bad", 10000);
			if (!sendCommand) {
				warningln("Failed to get bad block info.");
				return false;
			}
			// The received serial text goes to onAdataAvailable and is then appended whole to the
			// result message.
			onAdataAvailable(serialReceived);
			content.append(serialReceived);
			monitor.getEvent().setSuccess(true);
			monitor.getEvent().setMessage(content.toString());
		} finally {
			uimonitor.done();
		}
		return true;
	}

}
