/*
 * Stand-in for the vendor's JTAG library (LibJTAGByJNA): the board can't be had
 * here, so JTAG reaches the board played by libburn.so's core (board.c): boot
 * downloads land in its DDR, commands (also semihosting) run on its console and
 * return the reply text with "[EOT](OK)"/"[EOT](ERROR)", files load into and
 * dump out of its DDR.  The signal test only records start and stop.
 */
#include "board.h"

#include <stdio.h>
#include <unistd.h>

typedef void (*print_cb)(const char *print, const char *debug);
typedef int (*cancel_cb)(void);

static print_cb user_print;
static cancel_cb user_cancel;
static int signal_test;

static void print_adapter(int step, const char *print, const char *debug, int ok)
{
	(void)step;
	(void)ok;
	if (user_print)
		user_print(print, debug);
}

static int cancel_adapter(void)
{
	return user_cancel ? user_cancel() : 0;
}

#define ENTER() board_enter(print_adapter, cancel_adapter)

void jtag_RegisterPrint(print_cb cb)
{
	ENTER();
	user_print = cb;
}

void jtag_RegisterCancel(cancel_cb cb)
{
	ENTER();
	user_cancel = cb;
}

void jtag_SetFrequency(int level)
{
	ENTER();
	board_log("jtag_SetFrequency %d", level);
}

void jtag_SetFT2232Chip(int model)
{
	ENTER();
	board_log("jtag_SetFT2232Chip %d", model);
}

/* error codes as JTAG_STATUS: 256 cancelled, 775 download failed */
int jtag_BootDownload(int chip_type, const char *comm, int ddr_or_flash, int64_t *init_ddr, const char *file,
	const char *dll_path, int *error_code)
{
	ENTER();
	board_log("jtag_BootDownload chip %d %s %s %s (dll path %s)", chip_type, comm ? comm : "", ddr_or_flash ? "ddr" : "flash",
		file ? file : "(no file)", dll_path ? dll_path : "");
	int code = 0;
	if (board_cancelled())
		code = 256;
	else if ((file && access(file, R_OK) != 0) || !board_boot(CH_JTAG, file, ddr_or_flash == 1))
		code = board_cancelled() ? 256 : 775;
	if (error_code)
		error_code[0] = code;
	if (init_ddr && !code)
		init_ddr[0] = (int64_t)board_ddr_base();
	return code == 0;
}

static const char *send_cmd(const char *data, int len)
{
	char line[4096];
	snprintf(line, sizeof(line), "%.*s", data && len > 0 && len < (int)sizeof(line) ? len : 0, data ? data : "");
	board_command(CH_JTAG, line);
	return board_last_reply();
}

const char *jtag_SendCmd(const char *data, int len, int64_t timeout)
{
	ENTER();
	(void)timeout;
	return send_cmd(data, len);
}

const char *jtag_SendCmd_Semihosting(const char *data, int len, int64_t timeout)
{
	ENTER();
	(void)timeout;
	return send_cmd(data, len);
}

int jtag_LoadFile(const char *file, int64_t ddr)
{
	ENTER();
	board_log("jtag_LoadFile %s -> DDR 0x%llx", file ? file : "(null)", (unsigned long long)ddr);
	return board_file_to_ddr(file, (uint64_t)ddr, STEP_NONE);
}

int jtag_DumpFile(const char *file, int64_t ddr, int64_t len)
{
	ENTER();
	board_log("jtag_DumpFile DDR 0x%llx, %lld bytes -> %s", (unsigned long long)ddr, (long long)len,
		file ? file : "(null)");
	return len >= 0 && board_ddr_to_file(file, (uint64_t)ddr, (uint64_t)len);
}

void jtag_Release(void)
{
	ENTER();
	board_log("jtag_Release");
}

int jtag_StartSignalTest(void)
{
	ENTER();
	board_log("jtag_StartSignalTest%s", signal_test ? " (already running)" : "");
	if (signal_test)
		return 0;
	signal_test = 1;
	board_print(STEP_NONE, "JTAG signal test started\r\n", NULL, 1);
	return 1;
}

int jtag_StopSignalTest(void)
{
	ENTER();
	board_log("jtag_StopSignalTest%s", signal_test ? "" : " (not running)");
	if (!signal_test)
		return 0;
	signal_test = 0;
	board_print(STEP_NONE, "JTAG signal test stopped\r\n", NULL, 1);
	return 1;
}
