/*
 * Computes a file checksum, either a cumulative sum or a CRC16 as chosen by the caller, and
 * formats it as zero-padded hex. The value is written into an SWT text field and logged. Usage is
 * recorded and the event is set to CHECK_SUM before any work starts.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class CheckSumBurnerWorker extends PartitionBurnerWorker {
	
	public CheckSumBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}
	
	public boolean checkSum(final IProgressMonitor uiMonitor, File file, boolean call,Text checkSumResultText, AlgorithmType checkSumType) {
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Check Sum", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionInfo=getVersionInfo("Check Sum");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		monitor.getEvent().init(EventType.CHECK_SUM);
		// Cancellation is checked both before and after beginTask. A cancel stops the run with the
		// event marked as user-cancelled.
		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		uiMonitor.beginTask("Checking Sum", 100);
		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		// A null algorithm returns false without logging a message or marking the event.
		if(checkSumType == null){
			return false;
		}
		
		String result = "";
		try{
			// The cumulative sum is padded to 8 hex digits and the CRC16 to 4, for example 0x1a2
			// becomes 0x01a2.
			if(checkSumType.equals(AlgorithmType.CUMULATIVE_SUM)){
				result = Integer.toHexString(CrcCommand.calculateCheckSum(file)); 
				result = alignByByte(result,8);
			}else{
				result = Integer.toHexString(CrcCommand.calculateCRC16(file)); 
				result = alignByByte(result,4);			
			}
		} catch (IOException e) {
			warning("Check Sum failed: " + e.getMessage() + "\n");
			return false;
		}
		final String resultStr = "0x" + result;
		// SWT widgets can only be changed on the UI thread, so syncExec runs the update there and
		// blocks until it is done.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				checkSumResultText.setText(resultStr);
			}
		});
		uiMonitor.worked(100);
		warning("Check Sum Results: " + resultStr + "\n");
		infoln("The Check Sum successfully!");
		return true;
	}
	
	/**
	 * Left-pads str with '0' up to size characters. For example, "ff" with size 4 gives "00ff". A
	 * string already size or longer is returned unchanged.
	 */
	public String alignByByte(String str, int size){
		StringBuilder sb = new StringBuilder();
		int num = size - str.length();
		if((size - str.length()) > 0){
			for(int j = 0; j < num; j++){
				sb.append("0");
			}
		}
		sb.append(str);
		return sb.toString();		
	}

	
}
