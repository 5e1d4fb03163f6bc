/*
 * UI setup hooks for device and language menus, device actions, the preference store and
 * window-open callbacks, all typed as Object.
 */
package com.quanenix.platform.api;

public interface IUIInitial {

	Object createUpdateDeviceAction(String text, Object kind);

	Object createMenuStateListener(Object dropDownMenu);

	void createDeviceMenuList(Object menu);

	void addLanguageMenuListener(Object menu);

	Object showCurrentDeviceAction(String currentDevice);

	Object getPreferenceStore();

	void postWindowOpen();

	void preWindowOpen();

}
