/*
 * A JFace action that opens a workbench perspective by its id. init must run before the action is
 * used: it copies the perspective's image and the given name onto the action, and returns false
 * when there is no image.
 */
package com.quanenix.platform.ui.internal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;

public class ToolEntryAction extends Action {
	String name;
	PerspectiveDescriptor perspective;

	public ToolEntryAction(String name, PerspectiveDescriptor perspective) {
		super();
		this.name = name;
		this.perspective = perspective;
	}

	public boolean init() {
		ImageDescriptor descriptor = perspective.getImageDescriptor();
		if (descriptor == null) {
			return false;
		}
		setImageDescriptor(descriptor);
		setText(name);
		return true;
	}

	public void run() {
		try {
			// Failures to open the perspective are printed and swallowed, so run never throws.
			PerspectiveUtil.openPerspective(perspective.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
