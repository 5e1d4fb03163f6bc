/*
 * Maps each burn outcome to a fixed integer exit code: 0 for success and 1 to 13 for failures,
 * each equal to the constant's ordinal.
 */
package com.quanenix.burn.model.cmdline;

public enum BurnStatus {

	// 成功
	SUCCESS(0),
	// 参数错误
	PARAM_ERROR(1),
	// 加载文件失败
	LOAD_FILE_FAILED(2),
	// 初始化传输方式失败
	INIT_TRANSFER_WAY_FAILED(3),
	// boot烧录失败
	BURN_BOOT_FAILED(4),
	// 分区烧录失败
	BURN_PARTITION_FAILED(5),
	// 制作烧录nand镜像失败
	MAKE_NAND_IMAGE_FAILED(6),
	// 制作烧录emmc镜像失败
	MAKE_EMMC_IMAGE_FAILED(7),
	// NULL指针错误
	NULL_POINTER_ERROR(8),
	// 打开串口/网口错误
	OPEN_SOCKET_ERROR(9),
	// 擦除分区失败
	ERASE_PARTITION_FAILED(10),
	// 接收超时
	RECEIVE_TIMEOUT_ERROR(11),
	// IO异常
	IOEXCEPTION_ERROR(12),
	// 抛出异常
	THROWABLE_ERROR(13);

	private int errorCode;

	private BurnStatus(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Prints the numeric code rather than the constant name, so BURN_BOOT_FAILED prints as "4".
	 */
	@Override
	public String toString() {
		return String.valueOf(errorCode);
	}

	public int getErrorCode() {
		return this.errorCode;
	}

}
