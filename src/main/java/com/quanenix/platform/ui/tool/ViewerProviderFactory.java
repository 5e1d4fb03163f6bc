package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.BundleUtils;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label providers of the tool dialogs' tables.
 */
public class ViewerProviderFactory {

	/**
	 * @return the label provider of rows of the given class
	 */
	public static ITableLabelProvider getLabelProvider(Class<?> beanClass) {
		if (ToolDescriptor.PluginDetail.class.equals(beanClass)) {
			return new PluginDetailLabelProvider();
		}
		throw new IllegalArgumentException(beanClass.getName());
	}

	/**
	 * @return a content provider whose input is a java.util.List
	 */
	public static IStructuredContentProvider getListContentProvider() {
		return ArrayContentProvider.getInstance();
	}

	/**
	 * Columns: plug-in id, name, version, enabled state.
	 */
	static class PluginDetailLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			ToolDescriptor.PluginDetail plugin = (ToolDescriptor.PluginDetail) element;
			String text = null;
			switch (columnIndex) {
			case 0:
				text = plugin.getPluginId();
				break;
			case 1:
				text = plugin.getName();
				break;
			case 2:
				text = plugin.getVersion();
				break;
			case 3:
				text = BundleUtils.isBundleEnabled(plugin.getPluginId()) ? Messages.ToolManagerDialog_18
						: Messages.ToolManagerDialog_18_1;
				break;
			}
			return text == null ? "" : text; //$NON-NLS-1$
		}
	}
}
