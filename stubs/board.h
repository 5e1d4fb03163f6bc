/*
 * Stand-in for the board behind the vendor's native libraries (the board
 * can't be had here).  The core (board.c) is built into libburn.so; libjtag.so,
 * libandroidusb.so and libi2c.so link against it, so all four share one board:
 * one emulated DDR, one set of flash image files, one U-Boot-like console.
 * Settings and reply forms: see the comment at the top of board.c.
 */
#ifndef BOARD_H
#define BOARD_H

#include <stdint.h>
#include <stddef.h>

/* the ways into the board; each has its own pending console output */
enum { CH_SERIAL, CH_UDP, CH_USB, CH_I2C, CH_JTAG, CH_COUNT };

/* BootromStep ordinals as the engine numbers them */
enum { STEP_NONE = -1, STEP_OPEN_SERIAL_COM = 1, STEP_SEND_TYPE_FRAME, STEP_SEND_HEAD_DATA,
	STEP_SEND_AUX_CODE, STEP_SEND_PARAM_AREA, STEP_SEND_BOARD_FRAME, STEP_SEND_BOOT_IMAGE,
	STEP_WAIT_BOOT_RUN };

/* print hook of the library being called: step, board output, debug text ("NN%" = progress), ok */
typedef void (*board_print_fn)(int step, const char *print, const char *debug, int ok);
typedef int (*board_cancel_fn)(void);

void board_enter(board_print_fn print, board_cancel_fn cancel);
void board_print(int step, const char *print, const char *debug, int ok);
int board_cancelled(void);
void board_log(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
const char *board_setting(const char *key, const char *def);
int board_port_exists(const char *name);
const char *board_port_list(void);
const char *board_usb_serial(void);

/* console: command replies and boot logs wait here until the host reads them */
void board_queue(int ch, const char *data, size_t len);
void board_clear(int ch);
size_t board_read(int ch, char *buf, size_t len);

/* runs one console command; its reply goes to channel ch; returns 1 for [EOT](OK), 0 for [EOT](ERROR) */
int board_command(int ch, const char *cmd);
const char *board_last_reply(void);
/* bytes sent to the console: a text line is a command, a binary frame is acknowledged (0xAA) */
int board_bytes(int ch, const unsigned char *data, size_t len);

/* DDR */
uint64_t board_ddr_base(void);
unsigned char *board_ddr(uint64_t addr, uint64_t len);
int board_file_to_ddr(const char *path, uint64_t addr, int step);
int board_ddr_to_file(const char *path, uint64_t addr, uint64_t len);
int board_data_to_ddr(const unsigned char *data, uint64_t len, uint64_t addr);
void board_last_read(uint64_t *addr, uint64_t *len);

/* boot: loads the file (or nothing for NULL) into DDR and starts it; the boot log goes to ch */
int board_boot(int ch, const char *path, int ddr_only);
void board_reset(int ch);

/* flash of the boot media (getinfo bootmode) */
int board_flash_write(uint64_t off, const unsigned char *data, uint64_t len);
int board_flash_to_file(const char *path, uint64_t off, uint64_t len);
int board_emmc_erase(uint64_t off, uint64_t len);
int board_emmc_write_file(const char *path, uint64_t off);
int board_gpt_find(const char *name, uint64_t *off, uint64_t *len);
int board_gpt_download(const char *path);

/* all-in-one image ("AIO1") */
int board_aio_list(const char *path, char *out, size_t outlen);
int board_aio_entry(const char *path, int index, unsigned char **data, uint64_t *len, uint64_t *start, char *name);
/* host-side splitting of sparse / yaffs files */
int board_split_sparse(const char *path, uint64_t packet);
int board_split_yaffs(const char *path, uint64_t packet, uint64_t page, uint64_t oob);
int board_split_list(const char *path, char *out, size_t outlen);

#endif
