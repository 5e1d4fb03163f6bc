package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

/**
 * 烧写设置用户须知，所有的烧写设备平台都需要提供此类
 * 用于描述烧写设置界面，在合适的时候用此类默认实现能够创建
 * 界面组件
 *
 */
public interface ITab {
	
	/**
	 * 获取选项卡标题
	 * @return
	 */
	public String getTitle();

	/**
	 * 获取界面板子控件
	 * @param parent
	 * @param style
	 * @return
	 */
	public Composite createControl(Composite parent, int style,IBurner burner);
	
	/**
	 * 相当于界面切换，新建界面
	 * @param tabItem
	 */
	public void bindTabItem(TabItem tabItem);

}
