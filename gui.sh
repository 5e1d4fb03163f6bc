#!/bin/sh
# Starts the platform (the Eclipse RCP application) in Equinox on the install area that `mvn package` builds:
# target/gui, or $GUI_HOME. It runs in that folder, since the tools read their data files (Resources/...) from there.
# Headless: xvfb-run -a ./gui.sh. Further arguments go to EclipseStarter (e.g. -data <absolute path>
# -clearPersistedState). The application's exit code 23 asks for a restart (language switch, new chip list).
cd "${GUI_HOME:-$(dirname "$0")/target/gui}" || exit 1
PATH="$PATH:$PWD" # the platform runs Updater.exe by name from the install area, as Windows finds it in the working folder
while :; do
	nl=$(sed -n 's/^osgi\.nl=//p' configuration/config.ini) # the language the platform's language menu chose
	java -Dosgi.install.area="$PWD" -cp "$(ls "$PWD"/plugins/org.eclipse.osgi-*.jar):$PWD/gui-launcher.jar" \
		com.quanenix.platform.ui.GuiLauncher -configuration "$PWD/configuration" -data "$PWD/workspace" ${nl:+-nl "$nl"} "$@"
	rc=$?
	[ "$rc" -eq 23 ] || exit "$rc"
done
