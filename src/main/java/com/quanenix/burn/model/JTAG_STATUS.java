/*
 * Lists the JTAG and serial burn failure statuses, each carrying a numeric error code that
 * toString returns as decimal text, so USER_CANCEL prints as 256.
 */
package com.quanenix.burn.model;

public enum JTAG_STATUS {
	USER_CANCEL(256),
	OPENOCD_DEVICE_NOT_FOUND(512),
	SERAIL_PORT_OPEN_FAILED(768),
	SERAIL_PORT_NO_DATA(769),
	SERAIL_PORT_BOOT_NOT_RUN(770),
	BOOT_NOT_RUN(771),
	INVALID_PARAMETER(772),
	WRONG_CHIP_ID(773),
	INVALID_BASIC(774),
	DOWNLOAD_FILE_FAILED(775),
	READ_REG_ERROR(776),

	OPERATE_TIME_OUT(777),
	INIT_OPENOCD_FAIL(784),
	INIT_DDR_FAIL(785),
	CRC32_VERIFY_TIMEOUT(786),
	BOARD_POWER_OFF(787)
	;
	private int errorCode;

	private JTAG_STATUS(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return String.valueOf(errorCode);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
