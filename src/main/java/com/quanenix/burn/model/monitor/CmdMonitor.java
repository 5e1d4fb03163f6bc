/*
 * Turns Eclipse progress calls into command-line log lines. It prints task and subtask names,
 * skipping blank names and repeats of the last one, and prints a percentage mark each time
 * progress reaches the next 10-point step.
 */
package com.quanenix.burn.model.monitor;

import com.quanenix.burn.log.Log;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The progress monitor of the command line: prints the task names and every 10% of progress through the burn log.
 */
public class CmdMonitor extends NullProgressMonitor {

	private static final int STEP = 10;

	private double totalWork;
	private double worked;
	private int printedPercent;
	private String lastName;

	@Override
	public void beginTask(String name, int totalWork) {
		this.totalWork = totalWork;
		this.worked = 0;
		this.printedPercent = 0;
		printName(name);
	}

	@Override
	public void setTaskName(String name) {
		printName(name);
	}

	@Override
	public void subTask(String name) {
		printName(name);
	}

	@Override
	public void worked(int work) {
		internalWorked(work);
	}

	@Override
	public void internalWorked(double work) {
		// When total work is unknown or zero, no percentages are printed.
		if (totalWork <= 0) {
			return;
		}
		worked += work;
		// Example: with a total of 1000 and 237 worked, the percent is 23. That reaches 0 + 10, so
		// 20% is printed and the next mark is 30%.
		int percent = (int) Math.min(100, worked * 100 / totalWork);
		if (percent >= printedPercent + STEP) {
			printedPercent = percent - percent % STEP;
			Log.infoln(printedPercent + "%");
		}
	}

	private void printName(String name) {
		if (name == null || name.trim().isEmpty() || name.equals(lastName)) {
			return;
		}
		lastName = name;
		Log.infoln(name);
	}
}
