package com.quanenix.burn.model.devices;

/**
 * 此接口用于描述所有可以提示保存的实现保证
 * 具体类
 *
 */
public interface ISaveable {
	
	/**
	 * 提示保存，提示窗口是否需要展示
	 * @param showPrompt 是否展示提示窗口
	 * @return ISaveablePart#PROP_DIRTY 需要保存
	 * 			ISaveablePart#PROP_INPUT 放弃保存
	 * 			ISaveablePart#PROP_DIRTY & ISaveablePart#PROP_INPUT 取消保存操作
	 */
	int promptToSave(boolean showPrompt);
}
