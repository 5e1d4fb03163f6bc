/*
 * Fixed workbench identifiers for an editor, several views, an action set and a wizard, kept as
 * interface constants, which are implicitly public, static and final.
 */
package com.quanenix.platform.ui;

public interface IPerspectiveIds {

	String DEFAULT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

	String ID_LOG_VIEW = "org.eclipse.pde.runtime.LogView";

	String ID_CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";

	String SEARCH_VIEW_ID = "org.eclipse.search.ui.views.SearchView";

	String LAUNCH_ACTION_SET = "org.eclipse.debug.ui.launchActionSet";

	String ID_GIT_VIEW = "org.eclipse.egit.ui.RepositoriesView";

	String ID_SVN_VIEW = "org.eclipse.team.svn.ui.repository.RepositoriesView";
	
	String ID_CVS_VIEW = "org.eclipse.team.ccvs.ui.RepositoriesView";
	
	/**
	 * Perspective registers the same wizard id as a literal, so the two must be kept equal.
	 */
	String ID_NEW_BUILD_PROJECT_WIZARD = "com.quanenix.build.ui.NewBuildProjectWizard";
	

}
