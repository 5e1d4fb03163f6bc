/*
 * Static helpers around the Eclipse console manager that list console views and add, show or
 * remove consoles. Two helpers read the manager's private fConsoleViews list by reflection.
 * addConsole uses that list to pin every unpinned view while the new console is added, since
 * pinned views do not switch to it. After a half-second pause it restores each view's earlier pin
 * state.
 */
package org.quanenix.console;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.internal.console.ConsoleView;

public class ConsoleHelper {
	/**
	 * Reads ConsoleManager's private fConsoleViews field by reflection and keeps only ConsoleView
	 * entries; any failure returns the list as filled so far instead of throwing.
	 */
	public static List<ConsoleView> getConsoleViews() {
		List<ConsoleView> consoleViews = new ArrayList<ConsoleView>();
		try {
			IConsoleManager consoleManager = ConsolePlugin.getDefault()
					.getConsoleManager();
			Class clazz = ConsoleManager.class;
			Field declaredField = clazz.getDeclaredField("fConsoleViews");
			declaredField.setAccessible(true);
			List consoleViewsObj = (List) declaredField.get(consoleManager);
			for (Object object : consoleViewsObj) {
				if (object instanceof ConsoleView) {
					consoleViews.add((ConsoleView) object);
				}
			}
		} catch (Throwable e) {

		}
		return consoleViews;
	}

	/**
	 * Returns false only when the plugin or manager is unavailable; otherwise it removes those
	 * members of toRemove that are currently registered and returns true, even when none matched.
	 */
	public static boolean removeConsoles(List<IConsole> toRemove) {

		ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
		if (consolePlugin == null) {
			return false;
		}
		IConsoleManager consoleManager = consolePlugin.getConsoleManager();
		if (consoleManager == null) {
			return false;
		}
		// Filtering against the registered consoles means entries the manager does not hold are
		// never passed to removeConsoles.
		IConsole[] current = consoleManager.getConsoles();
		List<IConsole> toremovelist = new ArrayList<IConsole>();
		if (current != null) {

			for (IConsole console : current) {
				if (toRemove.contains(console)) {
					toremovelist.add(console);
				}
			}
			consoleManager.removeConsoles(toremovelist.toArray(new IConsole[toremovelist.size()]));
		}
		return true;
	}
	/**
	 * Asks the manager to show the console; on an exception it retries once and prints the second
	 * failure.
	 */
	public static void display(IConsole console) {
		IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		try {
			consoleManager.showConsoleView(console);
		} catch (Exception e) {
			try {
				consoleManager.showConsoleView(console);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * For each entry in the private fConsoleViews list, queues a display-thread call that makes
	 * that view show the console; errors before queuing are swallowed.
	 */
	public static void display2(final IConsole console) {
		try {

			IConsoleManager consoleManager = ConsolePlugin.getDefault()
					.getConsoleManager();

			Class clazz = ConsoleManager.class;
			Field declaredField = clazz.getDeclaredField("fConsoleViews");
			declaredField.setAccessible(true);
			final List consoleViews = (List) declaredField.get(consoleManager);
			for (int i = 0; i < consoleViews.size(); i++) {
				// Captured as final for the Runnable; the instanceof check happens later, on the
				// UI thread.
				final Object object = consoleViews.get(i);
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (object instanceof ConsoleView) {
							ConsoleView consoleView = (ConsoleView) object;
							consoleView.display(console);
						}
					}
				});
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Add given console to workbench
	 * @param console console to be added
	 */
	public static void addConsole(IConsole console) {
		List<ConsoleView> consoleViews = getConsoleViews();
		// caches[i] records view i's pin state before the add so that it can be restored
		// afterwards.
		boolean[] caches = new boolean[consoleViews.size()];
		for (int i = 0; i < caches.length; i++) {
			ConsoleView consoleView = consoleViews.get(i);
			caches[i] = consoleView.isPinned();
			if (!caches[i]) {
				consoleView.setPinned(true);
			}
		}
		IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		consoleManager.addConsoles(new IConsole[] { console });
		try {
			// Waits 500 ms with the views still pinned before restoring them; an interrupt is
			// printed, and restoration still runs.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < caches.length; i++) {
			ConsoleView consoleView = consoleViews.get(i);
			consoleView.setPinned(caches[i]);
		}
	}
	
	/**
	 * Add given console to workbench
	 * @param console console to be added
	 */
	public static IConsole addAndShowConsole(IConsole console) {
		// Registers the console with the manager and returns the same instance; unlike addConsole,
		// it does not pin any views.
		IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		consoleManager.addConsoles(new IConsole[] { console });
		return console;
	}
}
