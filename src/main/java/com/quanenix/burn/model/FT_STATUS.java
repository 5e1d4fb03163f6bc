/*
 * Maps the I2C bridge library's numeric status codes to constants that carry a message text from
 * Messages. Because a code is its constant's declaration position, new constants can only be
 * appended, and existing ones must never be reordered.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.Messages;

/**
 * Status codes of the FTDI D2XX library behind the I2C bridge; the ordinal is the code.
 */
public enum FT_STATUS {
	FT_OK(Messages.Message_FT_OK),
	FT_INVALID_HANDLE(Messages.Message_FT_INVALID_HANDLE),
	FT_DEVICE_NOT_FOUND(Messages.Message_FT_DEVICE_NOT_FOUND),
	FT_DEVICE_NOT_OPENED(Messages.Message_FT_DEVICE_NOT_OPENED),
	FT_IO_ERROR(Messages.Message_FT_IO_ERROR),
	FT_INSUFFICIENT_RESOURCES(Messages.Message_FT_INSUFFICIENT_RESOURCES),
	FT_INVALID_PARAMETER(Messages.Message_FT_INVALID_PARAMETER),
	FT_INVALID_BAUD_RATE(Messages.Message_FT_INVALID_BAUD_RATE),
	FT_DEVICE_NOT_OPENED_FOR_ERASE(Messages.Message_FT_DEVICE_NOT_OPENED_FOR_ERASE),
	FT_DEVICE_NOT_OPENED_FOR_WRITE(Messages.Message_FT_DEVICE_NOT_OPENED_FOR_WRITE),
	FT_FAILED_TO_WRITE_DEVICE(Messages.Message_FT_FAILED_TO_WRITE_DEVICE),
	FT_EEPROM_READ_FAILED(Messages.Message_FT_EEPROM_READ_FAILED),
	FT_EEPROM_WRITE_FAILED(Messages.Message_FT_EEPROM_WRITE_FAILED),
	FT_EEPROM_ERASE_FAILED(Messages.Message_FT_EEPROM_ERASE_FAILED),
	FT_EEPROM_NOT_PRESENT(Messages.Message_FT_EEPROM_NOT_PRESENT),
	FT_EEPROM_NOT_PROGRAMMED(Messages.Message_FT_EEPROM_NOT_PROGRAMMED),
	FT_INVALID_ARGS(Messages.Message_FT_INVALID_ARGS),
	FT_NOT_SUPPORTED(Messages.Message_FT_NOT_SUPPORTED),
	FT_OTHER_ERROR(Messages.Message_FT_OTHER_ERROR),
	/**
	 * This is ordinal 19, the last of twenty constants. A code above 19 has no constant, so
	 * converting a number by index needs a range check first.
	 */
	FT_DEVICE_LIST_NOT_READY(Messages.Message_FT_DEVICE_LIST_NOT_READY);

	/**
	 * Set once by the constructor; getMessage returns it as it is.
	 */
	private final String message;

	private FT_STATUS(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
