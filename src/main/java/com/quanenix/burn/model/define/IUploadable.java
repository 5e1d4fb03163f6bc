package com.quanenix.burn.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * 代表可以上传到板子
 */
public interface IUploadable {
	
	/**
	 * 上传
	 */
	public void upload(IFastbootProgressMonitor monitor);
	
	/**
	 * 上传到板子前检查
	 * @return
	 */
	public IStatus checkBeforeUpload();
}
