/*
 * Stand-in for the vendor's I2C bridge library (I2cDllByJNA, FTDI): the board
 * can't be had here, so I2C reaches the board played by libburn.so's core
 * (board.c): bytes written are a console command (text, or a binary frame that
 * is acknowledged with 0xAA), bytes read are the board's pending output (zeros
 * when there is none).  Returns FT_STATUS: 0 = FT_OK, 3 = device not opened.
 */
#include "board.h"

#include <string.h>

#define FT_OK 0
#define FT_DEVICE_NOT_OPENED 3

static int opened = -1;

int I2C_OpenChannel(int channel, int clock_rate, int mode)
{
	board_enter(NULL, NULL);
	opened = channel;
	board_log("I2C_OpenChannel %d clock %d mode %d", channel, clock_rate, mode);
	return FT_OK;
}

int I2C_CloseChannel(int channel)
{
	board_enter(NULL, NULL);
	board_log("I2C_CloseChannel %d", channel);
	if (channel != opened)
		return FT_DEVICE_NOT_OPENED;
	opened = -1;
	return FT_OK;
}

int I2C_DeviceStream(int channel, int slave, int tx_size, const unsigned char *tx, int rx_size, unsigned char *rx)
{
	board_enter(NULL, NULL);
	if (channel != opened)
		return FT_DEVICE_NOT_OPENED;
	if (tx && tx_size > 0) {
		board_log("I2C_DeviceStream slave 0x%x: %d bytes out", slave, tx_size);
		board_bytes(CH_I2C, tx, (size_t)tx_size);
	}
	if (rx && rx_size > 0) {
		size_t n = board_read(CH_I2C, (char *)rx, (size_t)rx_size);
		memset(rx + n, 0, (size_t)rx_size - n);
	}
	return FT_OK;
}
