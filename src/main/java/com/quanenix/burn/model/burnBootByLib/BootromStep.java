package com.quanenix.burn.model.burnBootByLib;

/**
 * Bootrom burn steps in order; RESERVED takes ordinal 0, so OPEN_SERIAL_COM is 1.
 */
public enum BootromStep {

	// 预留位
	RESERVED,
	
	// 打开串口
	OPEN_SERIAL_COM,
	
	// 发送帧类型选择
	SEND_TYPE_FRAME,			
			
	// 发送HEAD数据
	SEND_HEAD_DATA,		

	// 发送AUX CODE数据
	SEND_AUX_CODE,	
	
	// 发送PARAM区数据
	SEND_PARAM_AREA,				
	
	// 发送板卡帧
	SEND_BOARD_FRAME,		

	// 发送BOOT镜像
	SEND_BOOT_IMAGE,
	
	//等待boot运行
	WAIT_BOOT_RUN;
	
}
