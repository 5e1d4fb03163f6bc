/*
 * Stand-in for the vendor's libburn (LibBootromByJNA): the board can't be had
 * here, so this library plays it (board.c, built in).  Serial ports, the
 * serial-port server, UDP and bootrom USB handles all reach the same board;
 * boot downloads land in its DDR, commands run on its console, uploads copy
 * DDR or flash out to files, sparse/yaffs files are split on the host side and
 * all-in-one images ("AIO1", see board.c) are parsed and burned.  The
 * serial-port server asks "login:" and "password:", then answers "connect OK".
 * Return conventions follow the callers: handles 0 = fail, UploadFile and
 * UploadFileByUsbTftp 0 = OK, GetSerialPortList 0 = OK, the rest non-zero = OK.
 */
#include "board.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef void (*print_cb)(int step, const char *com, const char *print, const char *debug, int ok);
typedef int (*cancel_cb)(void);

static print_cb user_print;
static cancel_cb user_cancel;
static char port_name[256];
static int department, ddr_or_flash, burn_file_index;
static uint64_t packet_size = 0x2000000;
static char aio_path[4096];

static struct {
	int64_t id;
	int ch;
	int login; /* serial-port server: 1 waits for the user name, 2 for the password */
	char line[256];
} handles[16];
static int64_t next_id = 0x1000;
static int last_opened = -1;

static void print_adapter(int step, const char *print, const char *debug, int ok)
{
	if (user_print)
		user_print(step, port_name, print, debug, ok);
}

static int cancel_adapter(void)
{
	return user_cancel ? user_cancel() : 0;
}

#define ENTER() board_enter(print_adapter, cancel_adapter)

/* a new connection; when all slots are taken the oldest one is dropped */
static int64_t handle_new(int ch)
{
	size_t n = sizeof(handles) / sizeof(handles[0]), slot = 0;
	for (size_t i = 0; i < n; i++) {
		if (!handles[i].id) {
			slot = i;
			break;
		}
		if (handles[i].id < handles[slot].id)
			slot = i;
	}
	handles[slot].id = next_id++;
	handles[slot].ch = ch;
	handles[slot].login = 0;
	handles[slot].line[0] = 0;
	last_opened = (int)slot;
	return handles[slot].id;
}

static int handle_find(int64_t fd)
{
	for (size_t i = 0; i < sizeof(handles) / sizeof(handles[0]); i++)
		if (fd && handles[i].id == fd)
			return (int)i;
	return -1;
}

/* a call on a handle that is not open goes to the connection opened last */
static int handle_index(int64_t fd)
{
	int i = handle_find(fd);
	if (i < 0 && last_opened >= 0 && handles[last_opened].id) {
		board_log("  handle 0x%llx is not open, using 0x%llx", (unsigned long long)fd,
			(unsigned long long)handles[last_opened].id);
		i = last_opened;
	}
	if (i < 0)
		board_log("  handle 0x%llx is not open", (unsigned long long)fd);
	return i;
}

static int handle_ch(int64_t fd)
{
	int i = handle_index(fd);
	return i < 0 ? -1 : handles[i].ch;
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

int GetSerialPortList(char *buf, int len)
{
	ENTER();
	if (!buf || len <= 0)
		return -1;
	memset(buf, 0, (size_t)len);
	snprintf(buf, (size_t)len, "%s", board_port_list());
	board_log("GetSerialPortList -> %s", buf);
	return 0;
}

int64_t OpenSerialComm(const char *com, int baud)
{
	ENTER();
	int64_t h = board_port_exists(com) ? handle_new(CH_SERIAL) : 0;
	board_log("OpenSerialComm %s %d -> 0x%llx", com ? com : "(null)", baud, (unsigned long long)h);
	if (h) {
		snprintf(port_name, sizeof(port_name), "%s", com);
		board_reset(CH_SERIAL);
	}
	return h;
}

int64_t CreateSerialPortServer(const char *ip, int port)
{
	ENTER();
	int64_t h = handle_new(CH_SERIAL);
	board_log("CreateSerialPortServer %s:%d -> 0x%llx", ip ? ip : "(null)", port, (unsigned long long)h);
	if (h) {
		snprintf(port_name, sizeof(port_name), "%s:%d", ip ? ip : "", port);
		handles[handle_index(h)].login = 1;
		board_clear(CH_SERIAL);
		board_queue(CH_SERIAL, "login: ", 7);
	}
	return h;
}

int64_t CreateUdpSocket(const char *ip, int port)
{
	ENTER();
	int64_t h = handle_new(CH_UDP);
	board_log("CreateUdpSocket %s:%d -> 0x%llx", ip ? ip : "(null)", port, (unsigned long long)h);
	return h;
}

int64_t OpenUsbDevice(int vid, int pid, int usb_num)
{
	ENTER();
	int64_t h = handle_new(CH_USB);
	board_log("OpenUsbDevice 0x%04x:0x%04x #%d -> 0x%llx", vid, pid, usb_num, (unsigned long long)h);
	return h;
}

int DestroyDevice(int64_t fd)
{
	ENTER();
	int i = handle_find(fd);
	board_log("DestroyDevice 0x%llx%s", (unsigned long long)fd, i < 0 ? " FAILED" : "");
	if (i < 0)
		return -1;
	handles[i].id = 0;
	return 0;
}

int SendCmd(int64_t fd, const char *cmd, int len, int is_reply, int timeout)
{
	ENTER();
	int ch = handle_ch(fd);
	char line[4096];
	(void)timeout;
	if (ch < 0 || !cmd)
		return 0;
	snprintf(line, sizeof(line), "%.*s", len > 0 && len < (int)sizeof(line) ? len : (int)sizeof(line) - 1, cmd);
	int ok = board_command(ch, line);
	/* without a reply awaited the library cannot know the outcome */
	return is_reply ? ok : 1;
}

int SendBytes(int64_t fd, const unsigned char *data, int len)
{
	ENTER();
	int i = handle_index(fd);
	if (i < 0 || !data || len <= 0)
		return 0;
	if (handles[i].login) {
		size_t used = strlen(handles[i].line);
		snprintf(handles[i].line + used, sizeof(handles[i].line) - used, "%.*s", len, (const char *)data);
		char *eol = strpbrk(handles[i].line, "\r\n");
		if (eol) {
			*eol = 0;
			board_log("serial-port server %s: %s", handles[i].login == 1 ? "user" : "password",
				handles[i].login == 1 ? handles[i].line : "***");
			handles[i].line[0] = 0;
			if (handles[i].login++ == 1) {
				board_queue(CH_SERIAL, "\r\npassword: ", 12);
			} else {
				handles[i].login = 0;
				board_queue(CH_SERIAL, "\r\nconnect OK\r\n# ", 16);
			}
		}
		return len;
	}
	board_bytes(handles[i].ch, data, (size_t)len);
	return len;
}

int RecvCmd(int64_t fd, char *buf, int len)
{
	ENTER();
	int ch = handle_ch(fd);
	if (ch < 0 || !buf || len <= 1)
		return 0;
	size_t n = board_read(ch, buf, (size_t)len - 1);
	buf[n] = 0;
	return (int)n;
}

int RecevieBytes(int64_t fd, char *buf, int len)
{
	ENTER();
	int ch = handle_ch(fd);
	if (ch < 0 || !buf || len <= 0)
		return 0;
	return (int)board_read(ch, buf, (size_t)len);
}

void SetChipType(int dep, int type)
{
	ENTER();
	department = dep;
	board_log("SetChipType department %d chip type 0x%x", dep, type);
}

void SetDdrOrFlash(int v)
{
	ENTER();
	ddr_or_flash = v;
	board_log("SetDdrOrFlash %d", v);
}

void SetPacketSize(int v)
{
	ENTER();
	if (v > 0)
		packet_size = (uint64_t)v;
	board_log("SetPacketSize 0x%x", v);
}

void SetReboot(int v)
{
	ENTER();
	board_log("SetReboot %d", v);
}

void SetDllPath(const char *path)
{
	ENTER();
	board_log("SetDllPath %s", path ? path : "(null)");
}

void SetTypeFrameFrequency(int v)
{
	ENTER();
	board_log("SetTypeFrameFrequency %d", v);
}

void SetTypeFrameTimeout(int v)
{
	ENTER();
	board_log("SetTypeFrameTimeout %d", v);
}

void SetBeforeBurningDelayTime(int v)
{
	ENTER();
	board_log("SetBeforeBurningDelayTime %d", v);
}

void SetBurnFileIndex(int v)
{
	ENTER();
	burn_file_index = v;
	board_log("SetBurnFileIndex %d", v);
}

void SetSerialParam(int stop_bit, int parity)
{
	ENTER();
	board_log("SetSerialParam stop %d parity %d", stop_bit, parity);
}

int SendReset(int64_t fd)
{
	ENTER();
	int ch = handle_ch(fd);
	board_log("SendReset 0x%llx", (unsigned long long)fd);
	if (ch < 0)
		return 0;
	board_reset(ch);
	return 1;
}

/* burns data (or, for NULL, entry burn_file_index of the last parsed all-in-one image) at addr */
static int burn_to_flash(const unsigned char *data, uint64_t len, uint64_t addr)
{
	unsigned char *entry = NULL;
	uint64_t start;
	char name[33];
	if (!data) {
		if (!board_aio_entry(aio_path, burn_file_index, &entry, &len, &start, name)) {
			board_log("  no entry %d in all-in-one image '%s'", burn_file_index, aio_path);
			board_print(STEP_SEND_BOOT_IMAGE, "No such file in the all-in-one image\r\n", NULL, 0);
			return 0;
		}
		data = entry;
		board_log("  entry %d '%s' of %s", burn_file_index, name, aio_path);
	}
	int ok = board_flash_write(addr, data, len);
	board_print(STEP_SEND_BOOT_IMAGE, ok ? NULL : "Failed to write the flash\r\n", ok ? "100%" : NULL, ok);
	free(entry);
	return ok;
}

int BootromBootDownload(int64_t fd, const char *path)
{
	ENTER();
	int ch = handle_ch(fd);
	board_log("BootromBootDownload %s department %d", path ? path : "(no file)", department);
	if (ch < 0)
		return 0;
	if (department != 3)
		return board_boot(ch, path, ddr_or_flash == 1);
	/* one-image chips: the library burns the whole image itself */
	char list[4096];
	int count = board_aio_list(path, list, sizeof(list));
	if (count < 0) {
		unsigned char *data = NULL;
		uint64_t len = 0;
		FILE *f = path ? fopen(path, "rb") : NULL;
		if (f && fseek(f, 0, SEEK_END) == 0) {
			len = (uint64_t)ftell(f);
			data = malloc(len ? len : 1);
			if (data && (fseek(f, 0, SEEK_SET) != 0 || fread(data, 1, len, f) != len)) {
				free(data);
				data = NULL;
			}
		}
		if (f)
			fclose(f);
		int ok = data && burn_to_flash(data, len, 0);
		free(data);
		return ok;
	}
	snprintf(aio_path, sizeof(aio_path), "%s", path);
	for (int i = 0; i < count; i++) {
		unsigned char *data;
		uint64_t len, start;
		char name[33];
		if (board_cancelled() || !board_aio_entry(path, i, &data, &len, &start, name))
			return 0;
		int ok = board_flash_write(start, data, len);
		free(data);
		if (!ok)
			return 0;
		char progress[16];
		snprintf(progress, sizeof(progress), "%d%%", (i + 1) * 100 / count - i * 100 / count);
		board_print(STEP_SEND_BOOT_IMAGE, NULL, progress, 1);
	}
	return 1;
}

int BootromBootDownloadEX(int64_t fd, const unsigned char *data, int64_t len, int64_t addr)
{
	ENTER();
	int ch = handle_ch(fd);
	board_log("BootromBootDownloadEX %s %lld bytes, address 0x%llx", data ? "data" : "all-in-one entry",
		(long long)len, (unsigned long long)addr);
	if (ch < 0)
		return 0;
	unsigned char *entry = NULL;
	uint64_t start, n = (uint64_t)len;
	char name[33];
	if (!data) {
		if (!board_aio_entry(aio_path, burn_file_index, &entry, &n, &start, name))
			return 0;
		data = entry;
	}
	int ok = board_data_to_ddr(data, n, board_ddr_base()) && board_boot(ch, NULL, 0);
	free(entry);
	return ok;
}

int DownloadEX(int64_t fd, const unsigned char *data, int64_t len, int64_t addr)
{
	ENTER();
	board_log("DownloadEX %s %lld bytes -> flash 0x%llx", data ? "data" : "all-in-one entry", (long long)len,
		(unsigned long long)addr);
	if (handle_ch(fd) < 0)
		return 0;
	return burn_to_flash(data, (uint64_t)len, (uint64_t)addr);
}

int64_t GetBootDdrAddr(int64_t fd)
{
	ENTER();
	(void)fd;
	return (int64_t)board_ddr_base();
}

int IsCa(int64_t fd)
{
	ENTER();
	(void)fd;
	return 0;
}

int DownloadData(int64_t fd, const char *file, int ddr_addr)
{
	ENTER();
	board_log("DownloadData %s -> DDR 0x%x", file ? file : "(null)", (unsigned)ddr_addr);
	if (handle_ch(fd) < 0)
		return 0;
	return board_file_to_ddr(file, (uint32_t)ddr_addr, STEP_NONE);
}

int UploadFile(int64_t fd, int boot_ddr, int64_t addr, int64_t len, const char *file)
{
	ENTER();
	board_log("UploadFile %s 0x%llx, %lld bytes -> %s", boot_ddr ? "DDR" : "flash", (unsigned long long)addr,
		(long long)len, file ? file : "(null)");
	if (handle_ch(fd) < 0 || !file || len < 0)
		return 1;
	int ok = boot_ddr ? board_ddr_to_file(file, (uint64_t)addr, (uint64_t)len)
		: board_flash_to_file(file, (uint64_t)addr, (uint64_t)len);
	board_print(STEP_NONE, NULL, ok ? "100%" : NULL, ok);
	return ok ? 0 : 1;
}

int UploadFileByUsbTftp(int64_t fd, const char *file)
{
	ENTER();
	uint64_t addr, len;
	board_last_read(&addr, &len);
	board_log("UploadFileByUsbTftp DDR 0x%llx, %llu bytes (last read) -> %s", (unsigned long long)addr,
		(unsigned long long)len, file ? file : "(null)");
	if (handle_ch(fd) < 0 || !file || !len)
		return 1;
	return board_ddr_to_file(file, addr, len) ? 0 : 1;
}

int SplitSparseFile(const char *file, const char *fs, int64_t addr, int64_t len)
{
	ENTER();
	board_log("SplitSparseFile %s %s 0x%llx+0x%llx", file ? file : "(null)", fs ? fs : "", (unsigned long long)addr,
		(unsigned long long)len);
	return board_split_sparse(file, packet_size);
}

int SplitYaffsFile(const char *file, const char *fs, int64_t addr, int64_t len, int64_t page, int64_t oob)
{
	ENTER();
	board_log("SplitYaffsFile %s %s 0x%llx+0x%llx", file ? file : "(null)", fs ? fs : "", (unsigned long long)addr,
		(unsigned long long)len);
	return board_split_yaffs(file, packet_size, (uint64_t)page, (uint64_t)oob);
}

/* the caller hands a 30000-byte buffer */
int GetSparseFileXmlList(const char *file, char *out)
{
	ENTER();
	if (!out)
		return 0;
	int ok = board_split_list(file, out, 30000);
	board_log("GetSparseFileXmlList %s -> %s", file ? file : "(null)", out);
	return ok;
}

int ParsePartition(const char *file, char *out, int len)
{
	ENTER();
	if (!out || len <= 0)
		return 0;
	out[0] = 0;
	int count = board_aio_list(file, out, (size_t)len);
	board_log("ParsePartition %s -> %s", file ? file : "(null)", count < 0 ? "not an all-in-one image" : out);
	if (count < 0)
		return 0;
	snprintf(aio_path, sizeof(aio_path), "%s", file);
	return 1;
}
