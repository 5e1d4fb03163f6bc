package com.quanenix.burn.consoles;

import com.quanenix.burn.preferences.FastbootPreferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.quanenix.console.Console;
import org.quanenix.console.ConsoleHelper;

/**
 * The burn tool's consoles: the default console (received, warning and info streams) and the debug console. They are
 * created on first use and added to the Console view.
 */
public class FastbootConsoleFactory implements IConsoleFactory {

	private static final String CONSOLE_NAME = "BurnTool";
	private static final String DEBUG_CONSOLE_NAME = "BurnTool Debug";

	private static Console defaultConsole;
	private static Console debugConsole;

	@Override
	public void openConsole() {
		displayConsole();
	}

	public static Console getDefaultConsole() {
		createConsoles();
		return defaultConsole;
	}

	public static Console getDebugConsole() {
		createConsoles();
		return debugConsole;
	}

	/**
	 * Creates both consoles and adds them to the console manager, the default one last so that the Console view shows
	 * it.
	 */
	private static synchronized void createConsoles() {
		if (defaultConsole != null) {
			return;
		}
		debugConsole = new Console(DEBUG_CONSOLE_NAME);
		Console.updateColor(debugConsole.getDefaultStream(), FastbootPreferences.getConsoleOutDefault());
		defaultConsole = new Console(CONSOLE_NAME);
		Console.updateColor(defaultConsole.getDefaultStream(), FastbootPreferences.getConsoleOutDefault());
		Console.updateColor(defaultConsole.getReceivedStream(), FastbootPreferences.getConsoleOutReceived());
		Console.updateColor(defaultConsole.getWarningStream(), FastbootPreferences.getConsoleOutWarning());
		Console.updateColor(defaultConsole.getInfoStream(), FastbootPreferences.getConsoleOutInfo());
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { debugConsole, defaultConsole });
	}

	/**
	 * Shows the default console in the Console view.
	 */
	public static void displayConsole() {
		ConsoleHelper.display(getDefaultConsole());
	}

	/**
	 * Removes the burn consoles from the Console view.
	 */
	public static synchronized void clearConsole() {
		if (defaultConsole == null) {
			return;
		}
		List<IConsole> consoles = new ArrayList<IConsole>();
		consoles.add(defaultConsole);
		consoles.add(debugConsole);
		ConsoleHelper.removeConsoles(consoles);
		defaultConsole = null;
		debugConsole = null;
	}
}
