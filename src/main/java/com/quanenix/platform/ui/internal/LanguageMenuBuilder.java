/*
 * Keeps a language menu of two check-box actions, Simplified Chinese and US English, in step with
 * the osgi.nl value in config.ini. Each time the menu opens it is rebuilt, the matching action is
 * checked, and both are enabled only while the platform is enabled. Choosing a language writes the
 * new value and asks the workbench to restart; if the restart does not go ahead, the old value may
 * be restored and a warning is shown.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.ui.Messages;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class LanguageMenuBuilder implements IMenuListener {
	private Action chineseLanguageAction;
	private Action enLanguageAction;

	public LanguageMenuBuilder() {
		chineseLanguageAction = new Action(Messages.LanguageMenuBuilder_0, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// A check-box action flips its own state before run, so this branch runs only when
				// the item has just been checked; unchecking does nothing.
				if (isChecked()) {
					// The locale is read before the key is overwritten so that it can be restored
					// if the restart is refused.
					final Locale recordLocal = getCurrentLocale();

					IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.SIMPLIFIED_CHINESE.toString());
					if (!PlatformUI.getWorkbench().restart()) {
						// The revert happens only when the previous locale was exactly Locale.US;
						// for any other earlier value the zh_CN setting stays in the file, but the
						// warning is still shown.
						if (recordLocal == Locale.US) {
							IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.US.toString());

							if (chineseLanguageAction.isChecked()) {
								chineseLanguageAction.setChecked(false);
							}
							enLanguageAction.setChecked(true);
						}

						MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.SwitchLanguageFailed,
								Messages.SwitchLanguageFailedInfo);
					}
				}
			}
		};
		chineseLanguageAction.setId("com.quanenix.switchChineseLanguage");

		enLanguageAction = new Action(Messages.LanguageMenuBuilder_2, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				if (isChecked()) {
					final Locale recordLocal = getCurrentLocale();
					IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.US.toString());
					if (!PlatformUI.getWorkbench().restart()) {
						if (recordLocal == Locale.SIMPLIFIED_CHINESE) {
							IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.SIMPLIFIED_CHINESE.toString());

							if (enLanguageAction.isChecked()) {
								enLanguageAction.setChecked(false);
							}
							chineseLanguageAction.setChecked(true);
						}
						MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.SwitchLanguageFailed,
								Messages.SwitchLanguageFailedInfo);
					}
				}
			}
		};
		enLanguageAction.setId("com.quanenix.switchEnglishLanguage");
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		fillMenu(manager);
		boolean platformEnabled = PlatformStateControlUtils.isPlatformEnabled();
		enLanguageAction.setEnabled(platformEnabled);
		chineseLanguageAction.setEnabled(platformEnabled);
	}

	public void fillMenu(IMenuManager manager) {
		// Clearing first stops the two actions from appearing twice when the menu is shown again.
		manager.removeAll();
		String nl = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
			// This applies only when nothing is stored: a default such as en_GB is treated as
			// en_US and zh_TW as zh_CN, so one item gets checked. Other values leave both check
			// states as they were.
			if (!(nl.equals(Locale.US.toString()) || nl.equals(Locale.SIMPLIFIED_CHINESE.toString()))) {
				if (nl.startsWith("en_")) {
					nl = Locale.US.toString();
				} else if (nl.startsWith("zh_")) {
					nl = Locale.SIMPLIFIED_CHINESE.toString();
				}
			}
		}
		if (nl.equals(Locale.US.toString())) {
			enLanguageAction.setChecked(true);
			if (chineseLanguageAction.isChecked())
				chineseLanguageAction.setChecked(false);
		} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
			chineseLanguageAction.setChecked(true);
			if (enLanguageAction.isChecked())
				enLanguageAction.setChecked(false);
		}

		manager.add(chineseLanguageAction);
		manager.add(enLanguageAction);
	}

	public Locale getCurrentLocale() {
		String nl = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
		}
		if (nl.equals(Locale.US.toString()))
			return Locale.US;
		else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString()))
			return Locale.SIMPLIFIED_CHINESE;
		else
			return Locale.getDefault();
	}
}
