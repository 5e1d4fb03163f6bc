/*
 * Stand-in for the vendor's USB (libusb fastboot) library (LibAndroidUsbByJNA):
 * the board can't be had here, so USB reaches the board played by libburn.so's
 * core (board.c): data sent is a console command (text, or a binary frame that
 * is acknowledged with 0xAA), received data is the board's reply, downloads go
 * to its DDR, uploads copy DDR out (length 0: the range the board sends),
 * erases clear its eMMC (GPT partitions by name);
 * GPT downloads write the partition table, then the partitions `getinfogpt` listed.
 * USB_Open finds the device only when the serial number asked for is the
 * board's (setting usb_serial or `setenv serial#`).
 * Returns: open 0 = OK, negative = libusb error; data calls the byte count;
 * file and erase calls 1 = OK.
 */
#include "board.h"

#include <string.h>

typedef void (*print_cb)(const char *print, const char *debug);
typedef int (*cancel_cb)(void);

#define LIBUSB_ERROR_NO_DEVICE (-4)

static print_cb user_print;
static cancel_cb user_cancel;
static int64_t open_handle;

static void print_adapter(int step, const char *print, const char *debug, int ok)
{
	(void)step;
	(void)ok;
	if (user_print)
		user_print(print ? print : "", debug);
}

static int cancel_adapter(void)
{
	return user_cancel ? user_cancel() : 0;
}

#define ENTER() board_enter(print_adapter, cancel_adapter)

static int is_open(int64_t h)
{
	if (h && h == open_handle)
		return 1;
	board_log("  usb handle 0x%llx is not open", (unsigned long long)h);
	return 0;
}

void RegisterPrint(print_cb cb)
{
	ENTER();
	user_print = cb;
}

void RegisterCancel(cancel_cb cb)
{
	ENTER();
	user_cancel = cb;
}

int OpenUsb(int64_t *handle, int vid, int pid, int usb_num)
{
	ENTER();
	open_handle = 0x2000;
	if (handle)
		handle[0] = open_handle;
	board_log("OpenUsb 0x%04x:0x%04x #%d -> 0", vid, pid, usb_num);
	return 0;
}

int USB_Open(int64_t *handle, int is_exists_serial, const char *serial)
{
	ENTER();
	const char *board = board_usb_serial();
	int found = !is_exists_serial || (serial && strcmp(serial, board) == 0);
	board_log("USB_Open serial %s (board %s) -> %d", is_exists_serial && serial ? serial : "(any)",
		*board ? board : "(none)", found ? 0 : LIBUSB_ERROR_NO_DEVICE);
	if (!found)
		return LIBUSB_ERROR_NO_DEVICE;
	open_handle = 0x2000;
	if (handle)
		handle[0] = open_handle;
	return 0;
}

void USB_Close(int64_t h)
{
	ENTER();
	board_log("USB_Close 0x%llx", (unsigned long long)h);
	if (h == open_handle)
		open_handle = 0;
}

int USB_SendData(int64_t h, const unsigned char *data, int len, int timeout)
{
	ENTER();
	(void)timeout;
	if (!is_open(h) || !data || len < 0)
		return -1;
	board_bytes(CH_USB, data, (size_t)len);
	return len;
}

int USB_RecvData(int64_t h, char *data, int len, int timeout)
{
	ENTER();
	(void)timeout;
	if (!is_open(h) || !data || len < 0)
		return -1;
	return (int)board_read(CH_USB, data, (size_t)len);
}

int USB_DownloadFileGpt(int64_t h, const char *file)
{
	ENTER();
	board_log("USB_DownloadFileGpt %s", file ? file : "(null)");
	return is_open(h) && board_gpt_download(file);
}

int USB_DownloadFile(int64_t h, const char *file, int ddr)
{
	ENTER();
	board_log("USB_DownloadFile %s -> DDR 0x%x", file ? file : "(null)", (unsigned)ddr);
	return is_open(h) && board_file_to_ddr(file, (uint32_t)ddr, STEP_NONE);
}

int USB_UploadFile(int64_t h, const char *file, int ddr, int len)
{
	ENTER();
	uint64_t addr = (uint32_t)ddr, n = (uint32_t)len;
	if (len == 0) /* what the board sends: its `usbtftp` put request */
		board_last_read(&addr, &n);
	board_log("USB_UploadFile DDR 0x%llx, %llu bytes -> %s", (unsigned long long)addr, (unsigned long long)n,
		file ? file : "(null)");
	return is_open(h) && len >= 0 && board_ddr_to_file(file, addr, n);
}

int USB_EraseGptPartiton(int64_t h, const char *name, int timeout)
{
	ENTER();
	uint64_t off, len;
	(void)timeout;
	int found = name && board_gpt_find(name, &off, &len);
	board_log("USB_EraseGptPartiton %s%s", name ? name : "(null)", found ? "" : ": no such GPT partition");
	return is_open(h) && found && board_emmc_erase(off, len);
}

int USB_EraseFlash(int64_t h, int addr, int len, int timeout)
{
	ENTER();
	(void)timeout;
	board_log("USB_EraseFlash emmc 0x%x+0x%x", (unsigned)addr, (unsigned)len);
	return is_open(h) && board_emmc_erase((uint32_t)addr, (uint32_t)len);
}
