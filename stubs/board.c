/*
 * Stand-in for the vendor's board (the board can't be had here): the core that
 * libburn.so, libjtag.so, libandroidusb.so and libi2c.so share.  It plays one
 * board with a U-Boot-like console: an emulated DDR, one image file per flash,
 * an environment, and a TFTP client that really fetches from the TFTP server
 * at `serverip`.  Nothing is canned: every reply comes from what was sent and
 * from the settings below.
 *
 * SETTINGS: environment variable BOARD_<KEY>, else `key=value` in the file named
 * by BOARD_CONFIG (default: board.conf beside the library, if present), else the
 * default.  Sizes take K/M/G suffixes or 0x hex.
 *   dir        folder of the flash files, board.log and env.txt   (folder of the library)
 *   flash      boot media reported by `getinfo bootmode`: nand|spi|emmc        (nand)
 *   nand_size 128M  nand_block 128K  nand_page 2K  nand_oob 64
 *   nand_bad   bad block offsets, hex, comma separated                          (none)
 *   spi_size 16M  spi_block 64K   emmc_size 512M  emmc_boot_size 4M
 *   ddr_base 0x41000000  ddr_size 256M
 *   ports      serial port names, ';' separated                          (/dev/ttyS0)
 *   tftp_port  TFTP server port when `tftpdstp` is not set                        (69)
 *   version    fastboot/SDK version reported by the board                     (1.0.0)
 *   usb_serial USB serial number (also set by `setenv serial#`)                 (none)
 *   usbtftp    the board's requests to the host over USB, one per `usbtftp start`, ';' separated:
 *              `<addr> <file>` (send the file to DDR) or `<addr> <file> <len>` (take DDR)   (none)
 *   ddr_bad_dq DQ lines that fail DDR training, <phy>:<dq> decimal, comma separated   (none)
 * FILES in dir: nand.img, spi.img (sf probe 0), spi1.img (sf probe 1), emmc.img,
 * emmc_boot1.img, emmc_boot2.img.  A file grows to the highest offset written;
 * bytes past its end read as erased (0xFF for nand/spi, 0x00 for eMMC).
 * board.log gets one line per library call and per console command
 * ("<channel> cmd: <command> -> OK|ERROR"); env.txt is written by `saveenv`.
 *
 * REPLY FORMS (every reply ends with "[EOT](OK)" or "[EOT](ERROR)"; lines end "\r\n";
 * numbers in commands are hex as in U-Boot, with or without 0x):
 *   getinfo version   "version: <version>\r\n"
 *   getinfo bootmode  "bootmode: nand|spi|emmc\r\n"
 *   getinfo nand      "Block:128KB Chip:128MB Page:2KB OOB:64B ECC:8bit Name:STANDIN-NAND\r\n"
 *   getinfo spi       "Block:64KB Chip:16MB Page:256B Name:STANDIN-SPI<n>\r\n" (the probed chip n)
 *                     (units B, KB, MB, GB; each value is exact in its unit)
 *   getinfo ddrfree   "size:0x10000000 baseaddr:0x41000000\r\n"
 *   mmcinfo           "Device: STANDIN-EMMC\r\nHigh Capacity: Yes\r\nCapacity: <bytes>\r\nBus Width: 8-bit\r\n"
 *                     over USB the reply goes on after the EOT: "[EOT](OK)<bytes>."
 *   mw.b a v n        ""
 *   nand erase o [n]  "NAND erase: device 0 offset 0x<o>, size 0x<n>\r\n[Skipping bad block at 0x<b>\r\n]...OK\r\n" (no n: to the end)
 *   nand write a o n  "NAND write: device 0 offset 0x<o>, size 0x<n>\r\n <n> bytes written: OK\r\nlen_incl_bad is <decimal>\r\n"
 *   nand write.yaffs|write.yaffsuc a o n   same; n counts page+OOB bytes, OOB is dropped
 *   nand read[.yaffs] a o n   "NAND read: device 0 offset 0x<o>, size 0x<n>\r\n <n> bytes read: OK\r\n"
 *   nand bad          "\r\nDevice 0 bad blocks:\r\n<8 hex digits>\r\n..."
 *   nand scrub        "NAND scrub: device 0 whole chip\r\n...OK\r\n"
 *   errors            "ERROR: Attempt to write non page-aligned data\r\n", "ERROR: Attempt to ... outside the flash area\r\n"
 *   sf probe 0|1      "SF: Detected STANDIN-SPI<n> with page size 256 Bytes, erase size 64KB, total 16MB\r\n"
 *   sf erase|write|read   "SF: <n> bytes @ 0x<o> Erased|Written|Read: OK\r\n"
 *   mmc write 0 a b c      "MMC write: dev # 0, block # <b>, count <c> ... <c> blocks written: OK\r\n"
 *   mmc read|erase|bootwrite   same form (read / erased / written); bootwrite writes boot partition 1
 *   mmc write.ext4sp 0 a b c   unsparses the Android sparse image at a to block b: "sparse: <k> chunks, <bytes> bytes written: OK\r\n"
 *   mmc partconf 0 x y p   selects the partition later mmc commands use (0 user, 1 boot1, 2 boot2)
 *   crc32 a n         "CRC32 for <a> ... <a+n-1> ==> <8 hex digits>\r\n"
 *   unzip src dst     (gzip)  "Uncompressed size: <n> = 0x<n>\r\n"
 *   tftp a file       (RRQ, octet, no options: 512-byte blocks; server serverip, port tftpdstp or tftp_port)
 *                     "Using eth0 device\r\nTFTP from server <ip>; our IP address is <ip>\r\nFilename '<file>'.\r\n
 *                      Load address: 0x<a>\r\nLoading: ###\r\ndone\r\nBytes transferred = <n> (<hex> hex)\r\n";
 *                     a timeout prints "T "; errors "TFTP error: '<msg>' (<code>)", "TFTP server died; starting again"
 *   tftp a file n     uploads n bytes of DDR to the server (WRQ), same form
 *   setenv/saveenv/printenv/reset/go/usb start/fastboot ...   short U-Boot-like lines
 *   usbtftp start     "usbtftp <addr> <file>[ <len>]\r\n": the next request of `usbtftp` (none when all are
 *                     done); a put request's DDR range is what USB_UploadFile of length 0 takes
 *   usbtftp end|error the request is done / given up; the board goes on to the next one
 *   getinfogpt        "info<name>/<name>/..." (GPT partitions of emmc.img) padded with NULs to 512 bytes,
 *                     no EOT; later USB_DownloadFileGpt calls fill these partitions in this order
 *   anything else     "Unknown command '<cmd>' - try 'help'\r\n[EOT](ERROR)"
 * Boot (BootromBootDownload, BootromBootDownloadEX, jtag_BootDownload): the boot log
 * "\r\nSystem startup\r\nBoot Media: NAND\r\nCheck nand flash controller\r\nNAND:  <getinfo nand line>
 *  MMC/SD Card:\r\n    Capacity: <bytes>\r\nstart download process.\r\n" (no last line for a DDR boot)
 * is printed (step WAIT_BOOT_RUN) and waits on the console; before it the DDR training report, one debug
 * line per PHY: "PHY<n> init 0x00000000 Byte0 Byte1 Byte2 Byte3 Pass\r\n", a failing DQ (ddr_bad_dq) as
 * "\r\nErr 0x<dq>\r\n" after its byte and "Fail" at the end.  Opening the serial port
 * (power-on) and `reset` queue "\r\nBootrom start\r\nBoot Media: <media>\r\nSDK Version: <version>\r\nReg Name: DDR\r\n".
 * All-in-one image ("AIO1"): "AIO1", u32 LE entry count, then per entry 48 bytes:
 * name[32] (NUL padded), u32 LE data offset in the file, u32 LE length, u64 LE flash start.
 */
#define _GNU_SOURCE
#include "board.h"

#include <arpa/inet.h>
#include <ctype.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>
#include <zlib.h>

#define MAXARGS 16

static const char *const ch_names[CH_COUNT] = { "serial", "udp", "usb", "i2c", "jtag" };

struct flash {
	const char *file;
	uint64_t size;
	unsigned char fill;
};

static int inited;
static char dir[4096];
static char cfg_path[4200];
static char *cfg_text;
static board_print_fn cur_print;
static board_cancel_fn cur_cancel;

static unsigned char *ddr;
static uint64_t ddr_base, ddr_size;
static struct flash fl_nand, fl_spi[2], fl_emmc[3];
static uint64_t nand_block, nand_page, nand_oob, spi_block;
static uint64_t nand_bad[64];
static int nbad;
static int spi_cs = -1, emmc_part;
static uint64_t last_read_addr, last_read_len;
static int usbtftp_next, usbtftp_given; /* requests of the setting usbtftp done; one handed out */

static struct { char *name, *value; } env[128];
static int nenv;

static struct { char *buf; size_t len, pos; } q[CH_COUNT];

static char *reply;
static size_t reply_len, reply_cap;
static char usb_tail[64];
static int raw_reply; /* a fastboot-style 512-byte answer without [EOT] */

/* ---------- settings and log ---------- */

static const char *cfg_lookup(const char *key)
{
	static char val[1024];
	size_t klen = strlen(key);
	const char *p = cfg_text;
	while (p && *p) {
		const char *eol = strchr(p, '\n');
		size_t n = eol ? (size_t)(eol - p) : strlen(p);
		while (n && isspace((unsigned char)*p)) {
			p++;
			n--;
		}
		if (n > klen && strncmp(p, key, klen) == 0) {
			const char *v = p + klen;
			size_t m = n - klen;
			while (m && (*v == ' ' || *v == '\t')) {
				v++;
				m--;
			}
			if (m && *v == '=') {
				v++;
				m--;
				while (m && isspace((unsigned char)*v)) {
					v++;
					m--;
				}
				while (m && isspace((unsigned char)v[m - 1]))
					m--;
				if (m >= sizeof(val))
					m = sizeof(val) - 1;
				memcpy(val, v, m);
				val[m] = 0;
				return val;
			}
		}
		p = eol ? eol + 1 : NULL;
	}
	return NULL;
}

const char *board_setting(const char *key, const char *def)
{
	char name[64] = "BOARD_";
	size_t i;
	for (i = 0; key[i] && i < sizeof(name) - 7; i++)
		name[6 + i] = (char)toupper((unsigned char)key[i]);
	name[6 + i] = 0;
	const char *v = getenv(name);
	if (v && *v)
		return v;
	v = cfg_lookup(key);
	if (v && *v)
		return v;
	return def;
}

static uint64_t parse_size(const char *s)
{
	char *end;
	uint64_t v = strtoull(s, &end, 0);
	switch (toupper((unsigned char)*end)) {
	case 'G':
		v <<= 10;
		/* fall through */
	case 'M':
		v <<= 10;
		/* fall through */
	case 'K':
		v <<= 10;
		break;
	}
	return v;
}

static uint64_t setting_size(const char *key, const char *def)
{
	return parse_size(board_setting(key, def));
}

static void lib_dir(char *out, size_t len)
{
	Dl_info info;
	if (dladdr((void *)lib_dir, &info) && info.dli_fname) {
		snprintf(out, len, "%s", info.dli_fname);
		char *slash = strrchr(out, '/');
		if (slash) {
			*slash = 0;
			return;
		}
	}
	snprintf(out, len, ".");
}

void board_log(const char *fmt, ...)
{
	char path[4200];
	snprintf(path, sizeof(path), "%s/board.log", dir);
	FILE *f = fopen(path, "a");
	if (!f)
		return;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static void env_set(const char *name, const char *value)
{
	int i;
	for (i = 0; i < nenv; i++)
		if (strcmp(env[i].name, name) == 0)
			break;
	if (i == nenv) {
		if (!value || !*value || nenv == (int)(sizeof(env) / sizeof(env[0])))
			return;
		env[nenv++].name = strdup(name);
		env[i].value = NULL;
	}
	free(env[i].value);
	if (value && *value) {
		env[i].value = strdup(value);
	} else {
		free(env[i].name);
		env[i] = env[--nenv];
	}
}

static const char *env_get(const char *name)
{
	for (int i = 0; i < nenv; i++)
		if (strcmp(env[i].name, name) == 0)
			return env[i].value;
	return NULL;
}

static void env_load(void)
{
	while (nenv)
		env_set(env[0].name, NULL);
	char path[4200], line[1024];
	snprintf(path, sizeof(path), "%s/env.txt", dir);
	FILE *f = fopen(path, "r");
	if (!f)
		return;
	while (fgets(line, sizeof(line), f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *eq = strchr(line, '=');
		if (eq) {
			*eq = 0;
			env_set(line, eq + 1);
		}
	}
	fclose(f);
}

static void board_init(void)
{
	char libdir[4096];
	lib_dir(libdir, sizeof(libdir));
	const char *cfg = getenv("BOARD_CONFIG");
	if (cfg && *cfg) {
		snprintf(cfg_path, sizeof(cfg_path), "%s", cfg);
	} else {
		snprintf(cfg_path, sizeof(cfg_path), "%s/board.conf", libdir);
	}
	FILE *f = fopen(cfg_path, "r");
	if (f) {
		fseek(f, 0, SEEK_END);
		long n = ftell(f);
		fseek(f, 0, SEEK_SET);
		cfg_text = calloc(1, (size_t)(n > 0 ? n : 0) + 1);
		if (cfg_text && n > 0 && fread(cfg_text, 1, (size_t)n, f) != (size_t)n)
			cfg_text[0] = 0;
		fclose(f);
	}
	snprintf(dir, sizeof(dir), "%s", board_setting("dir", libdir));
	mkdir(dir, 0755);

	ddr_base = setting_size("ddr_base", "0x41000000");
	ddr_size = setting_size("ddr_size", "256M");
	ddr = mmap(NULL, ddr_size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE, -1, 0);
	if (ddr == MAP_FAILED) {
		ddr = NULL;
		ddr_size = 0;
	}
	nand_block = setting_size("nand_block", "128K");
	nand_page = setting_size("nand_page", "2K");
	nand_oob = setting_size("nand_oob", "64");
	spi_block = setting_size("spi_block", "64K");
	fl_nand = (struct flash){ "nand.img", setting_size("nand_size", "128M"), 0xFF };
	fl_spi[0] = (struct flash){ "spi.img", setting_size("spi_size", "16M"), 0xFF };
	fl_spi[1] = (struct flash){ "spi1.img", fl_spi[0].size, 0xFF };
	fl_emmc[0] = (struct flash){ "emmc.img", setting_size("emmc_size", "512M"), 0x00 };
	fl_emmc[1] = (struct flash){ "emmc_boot1.img", setting_size("emmc_boot_size", "4M"), 0x00 };
	fl_emmc[2] = (struct flash){ "emmc_boot2.img", fl_emmc[1].size, 0x00 };

	const char *bad = board_setting("nand_bad", "");
	while (*bad && nbad < (int)(sizeof(nand_bad) / sizeof(nand_bad[0]))) {
		char *end;
		uint64_t b = strtoull(bad, &end, 16);
		if (end == bad)
			break;
		nand_bad[nbad++] = b / nand_block * nand_block;
		bad = end;
		while (*bad == ',' || *bad == ' ' || *bad == ';')
			bad++;
	}
	env_load();
	inited = 1;
	board_log("board: dir=%s settings=%s flash=%s ddr=0x%llx+0x%llx", dir, cfg_text ? cfg_path : "(none)",
		board_setting("flash", "nand"), (unsigned long long)ddr_base, (unsigned long long)ddr_size);
}

void board_enter(board_print_fn print, board_cancel_fn cancel)
{
	if (!inited)
		board_init();
	cur_print = print;
	cur_cancel = cancel;
}

void board_print(int step, const char *print, const char *debug, int ok)
{
	if (cur_print)
		cur_print(step, print, debug, ok);
}

int board_cancelled(void)
{
	return cur_cancel && cur_cancel() == 1;
}

const char *board_port_list(void)
{
	return board_setting("ports", "/dev/ttyS0");
}

int board_port_exists(const char *name)
{
	const char *p = board_port_list();
	size_t n = name ? strlen(name) : 0;
	while (n && *p) {
		size_t m = strcspn(p, ";,");
		if (m == n && strncmp(p, name, n) == 0)
			return 1;
		p += m;
		while (*p == ';' || *p == ',')
			p++;
	}
	return 0;
}

const char *board_usb_serial(void)
{
	const char *s = env_get("serial#");
	return s ? s : board_setting("usb_serial", "");
}

/* ---------- console queues ---------- */

void board_clear(int ch)
{
	q[ch].len = q[ch].pos = 0;
}

void board_queue(int ch, const char *data, size_t len)
{
	if (q[ch].pos == q[ch].len)
		q[ch].len = q[ch].pos = 0;
	char *nb = realloc(q[ch].buf, q[ch].len + len + 1);
	if (!nb)
		return;
	q[ch].buf = nb;
	memcpy(nb + q[ch].len, data, len);
	q[ch].len += len;
}

size_t board_read(int ch, char *buf, size_t len)
{
	size_t n = q[ch].len - q[ch].pos;
	if (n > len)
		n = len;
	memcpy(buf, q[ch].buf + q[ch].pos, n);
	q[ch].pos += n;
	return n;
}

static void out(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void out(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (n < 0)
		return;
	if (reply_len + (size_t)n + 1 > reply_cap) {
		size_t cap = (reply_len + (size_t)n + 1) * 2;
		char *nb = realloc(reply, cap);
		if (!nb)
			return;
		reply = nb;
		reply_cap = cap;
	}
	va_start(ap, fmt);
	vsnprintf(reply + reply_len, (size_t)n + 1, fmt, ap);
	va_end(ap);
	reply_len += (size_t)n;
}

const char *board_last_reply(void)
{
	return reply ? reply : "";
}

/* ---------- DDR ---------- */

uint64_t board_ddr_base(void)
{
	return ddr_base;
}

unsigned char *board_ddr(uint64_t addr, uint64_t len)
{
	if (!ddr || addr < ddr_base || addr - ddr_base > ddr_size || len > ddr_size - (addr - ddr_base))
		return NULL;
	return ddr + (addr - ddr_base);
}

static unsigned char *ddr_or_error(uint64_t addr, uint64_t len)
{
	unsigned char *p = board_ddr(addr, len);
	if (!p)
		out("## Error: 0x%llx..0x%llx is outside DDR 0x%llx..0x%llx\r\n", (unsigned long long)addr,
			(unsigned long long)(addr + len), (unsigned long long)ddr_base,
			(unsigned long long)(ddr_base + ddr_size));
	return p;
}

void board_last_read(uint64_t *addr, uint64_t *len)
{
	*addr = last_read_addr;
	*len = last_read_len;
}

/* copies a file into DDR, reporting each 10% done as debug text "10%" at `step` */
int board_file_to_ddr(const char *path, uint64_t addr, int step)
{
	int fd = path ? open(path, O_RDONLY) : -1;
	if (fd < 0) {
		board_log("  cannot open %s", path ? path : "(null)");
		return 0;
	}
	struct stat st;
	fstat(fd, &st);
	uint64_t len = (uint64_t)st.st_size;
	unsigned char *p = board_ddr(addr, len);
	if (!p) {
		board_log("  %s (%llu bytes) does not fit DDR at 0x%llx", path, (unsigned long long)len,
			(unsigned long long)addr);
		close(fd);
		return 0;
	}
	uint64_t done = 0, tenth = len / 10 + 1, next = tenth;
	while (done < len) {
		if (board_cancelled()) {
			close(fd);
			return 0;
		}
		size_t chunk = len - done > (1 << 20) ? (1 << 20) : (size_t)(len - done);
		ssize_t n = read(fd, p + done, chunk);
		if (n <= 0)
			break;
		done += (uint64_t)n;
		while (done >= next) {
			board_print(step, NULL, "10%", 1);
			next += tenth;
		}
	}
	close(fd);
	board_log("  %s (%llu bytes) -> DDR 0x%llx", path, (unsigned long long)len, (unsigned long long)addr);
	return done == len;
}

int board_data_to_ddr(const unsigned char *data, uint64_t len, uint64_t addr)
{
	unsigned char *p = board_ddr(addr, len);
	if (!p)
		return 0;
	memcpy(p, data, len);
	return 1;
}

static int write_all(int fd, const unsigned char *p, uint64_t len, uint64_t off)
{
	while (len) {
		size_t chunk = len > (1 << 24) ? (1 << 24) : (size_t)len;
		ssize_t n = pwrite(fd, p, chunk, (off_t)off);
		if (n <= 0)
			return 0;
		p += n;
		off += (uint64_t)n;
		len -= (uint64_t)n;
	}
	return 1;
}

int board_ddr_to_file(const char *path, uint64_t addr, uint64_t len)
{
	unsigned char *p = board_ddr(addr, len);
	int fd = p && path ? open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
	if (fd < 0)
		return 0;
	int ok = write_all(fd, p, len, 0);
	close(fd);
	board_log("  DDR 0x%llx (%llu bytes) -> %s", (unsigned long long)addr, (unsigned long long)len, path);
	return ok;
}

/* ---------- flash files ---------- */

static int flash_open(const struct flash *f, uint64_t *cur)
{
	char path[4200];
	snprintf(path, sizeof(path), "%s/%s", dir, f->file);
	int fd = open(path, O_RDWR | O_CREAT, 0644);
	struct stat st;
	if (fd >= 0 && fstat(fd, &st) == 0)
		*cur = (uint64_t)st.st_size;
	return fd;
}

static int fill_range(int fd, uint64_t from, uint64_t to, unsigned char v)
{
	static unsigned char buf[1 << 20];
	memset(buf, v, sizeof(buf));
	while (from < to) {
		uint64_t n = to - from > sizeof(buf) ? sizeof(buf) : to - from;
		if (!write_all(fd, buf, n, from))
			return 0;
		from += n;
	}
	return 1;
}

/* write (buf) or erase (buf NULL) len bytes at off */
static int flash_put(const struct flash *f, uint64_t off, const unsigned char *buf, uint64_t len)
{
	uint64_t cur = 0;
	if (off > f->size || len > f->size - off)
		return 0;
	int fd = flash_open(f, &cur);
	if (fd < 0)
		return 0;
	int ok = 1;
	if (buf) {
		if (off > cur)
			ok = f->fill == 0 ? ftruncate(fd, (off_t)off) == 0 : fill_range(fd, cur, off, f->fill);
		ok = ok && write_all(fd, buf, len, off);
	} else if (off < cur) {
		ok = fill_range(fd, off, off + len < cur ? off + len : cur, f->fill);
	}
	close(fd);
	return ok;
}

static int flash_get(const struct flash *f, uint64_t off, unsigned char *buf, uint64_t len)
{
	uint64_t cur = 0, done = 0;
	if (off > f->size || len > f->size - off)
		return 0;
	int fd = flash_open(f, &cur);
	if (fd < 0)
		return 0;
	while (done < len && off + done < cur) {
		uint64_t want = len - done;
		if (want > cur - off - done)
			want = cur - off - done;
		ssize_t n = pread(fd, buf + done, want > (1 << 24) ? (1 << 24) : (size_t)want, (off_t)(off + done));
		if (n <= 0)
			break;
		done += (uint64_t)n;
	}
	close(fd);
	memset(buf + done, f->fill, len - done);
	return 1;
}

static const char *boot_media(void)
{
	return board_setting("flash", "nand");
}

static const char *media_upper(void)
{
	static char m[16];
	snprintf(m, sizeof(m), "%s", boot_media());
	for (char *p = m; *p; p++)
		*p = (char)toupper((unsigned char)*p);
	return m;
}

static const struct flash *boot_flash(void)
{
	const char *m = boot_media();
	if (strcasecmp(m, "spi") == 0)
		return &fl_spi[0];
	if (strcasecmp(m, "emmc") == 0)
		return &fl_emmc[0];
	return &fl_nand;
}

int board_flash_write(uint64_t off, const unsigned char *data, uint64_t len)
{
	const struct flash *f = boot_flash();
	int ok = flash_put(f, off, data, len);
	board_log("  %llu bytes -> %s at 0x%llx%s", (unsigned long long)len, f->file, (unsigned long long)off,
		ok ? "" : " FAILED");
	return ok;
}

int board_flash_to_file(const char *path, uint64_t off, uint64_t len)
{
	const struct flash *f = boot_flash();
	unsigned char *buf = malloc(len ? len : 1);
	int ok = buf && flash_get(f, off, buf, len);
	int fd = ok ? open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
	ok = fd >= 0 && write_all(fd, buf, len, 0);
	if (fd >= 0)
		close(fd);
	free(buf);
	board_log("  %s at 0x%llx (%llu bytes) -> %s%s", f->file, (unsigned long long)off, (unsigned long long)len,
		path, ok ? "" : " FAILED");
	return ok;
}

int board_emmc_erase(uint64_t off, uint64_t len)
{
	int ok = flash_put(&fl_emmc[0], off, NULL, len);
	board_log("  emmc.img erase 0x%llx+0x%llx%s", (unsigned long long)off, (unsigned long long)len,
		ok ? "" : " FAILED");
	return ok;
}

int board_emmc_write_file(const char *path, uint64_t off)
{
	int fd = path ? open(path, O_RDONLY) : -1;
	if (fd < 0)
		return 0;
	struct stat st;
	fstat(fd, &st);
	unsigned char *buf = malloc((size_t)st.st_size + 1);
	int ok = buf && read(fd, buf, (size_t)st.st_size) == st.st_size
		&& flash_put(&fl_emmc[0], off, buf, (uint64_t)st.st_size);
	free(buf);
	close(fd);
	board_log("  %s -> emmc.img at 0x%llx%s", path, (unsigned long long)off, ok ? "" : " FAILED");
	return ok;
}

static uint64_t le(const unsigned char *p, int n)
{
	uint64_t v = 0;
	while (n--)
		v = v << 8 | p[n];
	return v;
}

/* entry i of the GPT in emmc.img: 1 found (name may be empty for an unused entry), 0 no more */
static int gpt_entry(uint64_t i, char *name, uint64_t *off, uint64_t *len)
{
	unsigned char hdr[512], e[128];
	if (!flash_get(&fl_emmc[0], 512, hdr, sizeof(hdr)) || memcmp(hdr, "EFI PART", 8) != 0)
		return 0;
	uint64_t lba = le(hdr + 72, 8), count = le(hdr + 80, 4), size = le(hdr + 84, 4);
	if (i >= count || size < 128 || !flash_get(&fl_emmc[0], lba * 512 + i * size, e, sizeof(e)))
		return 0;
	int k;
	for (k = 0; k < 36 && (e[56 + 2 * k] || e[57 + 2 * k]); k++)
		name[k] = (char)e[56 + 2 * k];
	name[k] = 0;
	*off = le(e + 32, 8) * 512;
	*len = (le(e + 40, 8) - le(e + 32, 8) + 1) * 512;
	return 1;
}

/* finds a GPT partition of emmc.img by name */
int board_gpt_find(const char *name, uint64_t *off, uint64_t *len)
{
	char n[37];
	for (uint64_t i = 0; gpt_entry(i, n, off, len); i++)
		if (n[0] && strcmp(n, name) == 0)
			return 1;
	return 0;
}

/* partitions still to come in a GPT download, in the order `getinfogpt` listed them */
static char gpt_pending[64][37];
static int gpt_npending, gpt_next;

int board_gpt_download(const char *path)
{
	unsigned char sig[8] = { 0 };
	char name[37] = "";
	uint64_t off = 0, len = 0;
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f)
		return 0;
	long size = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
	int is_gpt = fseek(f, 512, SEEK_SET) == 0 && fread(sig, 1, 8, f) == 8 && memcmp(sig, "EFI PART", 8) == 0;
	fclose(f);
	if (is_gpt) {
		snprintf(name, sizeof(name), "(partition table)");
	} else if (gpt_next < gpt_npending) {
		snprintf(name, sizeof(name), "%s", gpt_pending[gpt_next++]);
		if (!board_gpt_find(name, &off, &len))
			return 0;
	} else if (board_gpt_find("bootargs", &off, &len)) {
		snprintf(name, sizeof(name), "bootargs");
	} else {
		board_log("  %s: no partition waits for it", path);
		return 0;
	}
	if (!is_gpt && (size < 0 || (uint64_t)size > len)) {
		board_log("  %s (%ld bytes) does not fit partition %s", path, size, name);
		return 0;
	}
	board_log("  GPT download %s -> %s", path, name);
	return board_emmc_write_file(path, off);
}

/* ---------- NAND ---------- */

static int nand_is_bad(uint64_t off)
{
	for (int i = 0; i < nbad; i++)
		if (nand_bad[i] == off / nand_block * nand_block)
			return 1;
	return 0;
}

static void size_text(char *buf, size_t len, uint64_t v)
{
	static const char *const units[] = { "B", "KB", "MB", "GB" };
	int u = 0;
	while (u < 3 && v && v % 1024 == 0) {
		v /= 1024;
		u++;
	}
	snprintf(buf, len, "%llu%s", (unsigned long long)v, units[u]);
}

static void nand_info(char *buf, size_t len)
{
	char b[32], c[32], p[32], o[32];
	size_text(b, sizeof(b), nand_block);
	size_text(c, sizeof(c), fl_nand.size);
	size_text(p, sizeof(p), nand_page);
	size_text(o, sizeof(o), nand_oob);
	snprintf(buf, len, "Block:%s Chip:%s Page:%s OOB:%s ECC:8bit Name:STANDIN-NAND", b, c, p, o);
}

/*
 * Copies len bytes between DDR and NAND from off on, skipping bad blocks.
 * yaffs: DDR holds page+OOB units (OOB dropped on write, 0xFF on read).
 * Returns the NAND span used (len_incl_bad) or -1 (reply already written).
 */
static int64_t nand_xfer(unsigned char *mem, uint64_t off, uint64_t len, int write, int yaffs, int dry)
{
	uint64_t unit = yaffs ? nand_page + nand_oob : 0;
	uint64_t data = yaffs ? len / unit * nand_page : len;
	if (off % nand_page || (yaffs && len % unit)) {
		out("ERROR: Attempt to %s non page-aligned data\r\n", write ? "write" : "read");
		return -1;
	}
	uint64_t pos = off, done = 0;
	while (done < data) {
		if (pos >= fl_nand.size) {
			out("ERROR: Attempt to %s outside the flash area\r\n", write ? "write" : "read");
			return -1;
		}
		if (nand_is_bad(pos)) {
			if (!dry)
				out("Skipping bad block 0x%08llx\r\n", (unsigned long long)(pos / nand_block * nand_block));
			pos = (pos / nand_block + 1) * nand_block;
			continue;
		}
		uint64_t chunk = (pos / nand_block + 1) * nand_block - pos;
		if (chunk > data - done)
			chunk = data - done;
		if (chunk > fl_nand.size - pos)
			chunk = fl_nand.size - pos;
		int ok = 1;
		if (dry) {
			/* only the walk: range and bad blocks */
		} else if (!yaffs) {
			ok = write ? flash_put(&fl_nand, pos, mem + done, chunk) : flash_get(&fl_nand, pos, mem + done, chunk);
		} else {
			for (uint64_t k = 0; ok && k < chunk; k += nand_page) {
				unsigned char *m = mem + (done + k) / nand_page * unit;
				uint64_t n = chunk - k < nand_page ? chunk - k : nand_page;
				if (write) {
					ok = flash_put(&fl_nand, pos + k, m, n);
				} else {
					ok = flash_get(&fl_nand, pos + k, m, n);
					memset(m + nand_page, 0xFF, nand_oob);
				}
			}
		}
		if (!ok) {
			out("ERROR: flash file %s/%s cannot be %s\r\n", dir, fl_nand.file, write ? "written" : "read");
			return -1;
		}
		pos += chunk;
		done += chunk;
	}
	return (int64_t)(pos - off);
}

static int parse_hex(const char *s, uint64_t *v)
{
	char *end;
	if (!s || !*s)
		return 0;
	errno = 0;
	*v = strtoull(s, &end, 16);
	return *end == 0 && errno == 0;
}

static int args_hex(int argc, char **argv, int from, uint64_t *v, int n)
{
	if (argc < from + n) {
		out("Usage: %s: missing arguments\r\n", argv[0]);
		return 0;
	}
	for (int i = 0; i < n; i++) {
		if (!parse_hex(argv[from + i], &v[i])) {
			out("## Error: '%s' is not a number\r\n", argv[from + i]);
			return 0;
		}
	}
	return 1;
}

static int cmd_nand(int argc, char **argv)
{
	uint64_t v[3];
	const char *sub = argc > 1 ? argv[1] : "";
	if (strcmp(sub, "bad") == 0) {
		out("\r\nDevice 0 bad blocks:\r\n");
		for (int i = 0; i < nbad; i++)
			out("%08llx\r\n", (unsigned long long)nand_bad[i]);
		return 1;
	}
	if (strcmp(sub, "scrub") == 0) {
		out("\r\nNAND scrub: device 0 whole chip\r\n");
		if (!flash_put(&fl_nand, 0, NULL, fl_nand.size))
			return 0;
		out("Erasing at 0x%llx -- 100%% complete.\r\nOK\r\n", (unsigned long long)(fl_nand.size - nand_block));
		nbad = 0;
		return 1;
	}
	if (strcmp(sub, "erase") == 0) {
		/* "nand erase off" erases from off to the end of the chip, as U-Boot's arg_off_size */
		if (!args_hex(argc, argv, 2, v, argc == 3 ? 1 : 2))
			return 0;
		if (argc == 3)
			v[1] = v[0] < fl_nand.size ? fl_nand.size - v[0] : 0;
		out("\r\nNAND erase: device 0 offset 0x%llx, size 0x%llx\r\n", (unsigned long long)v[0],
			(unsigned long long)v[1]);
		if (v[0] % nand_block || v[1] % nand_block) {
			out("ERROR: Attempt to erase non block-aligned data\r\n");
			return 0;
		}
		if (v[0] > fl_nand.size || v[1] > fl_nand.size - v[0]) {
			out("ERROR: Attempt to erase outside the flash area\r\n");
			return 0;
		}
		for (uint64_t b = v[0]; b < v[0] + v[1]; b += nand_block) {
			if (nand_is_bad(b))
				out("Skipping bad block at  0x%08llx\r\n", (unsigned long long)b);
			else if (!flash_put(&fl_nand, b, NULL, nand_block))
				return 0;
		}
		out("Erasing at 0x%llx -- 100%% complete.\r\nOK\r\n",
			(unsigned long long)(v[1] ? v[0] + v[1] - nand_block : v[0]));
		return 1;
	}
	int write = strncmp(sub, "write", 5) == 0, read = strncmp(sub, "read", 4) == 0;
	int yaffs = strstr(sub, ".yaffs") != NULL;
	if ((write && strcmp(sub, "write") && strcmp(sub, "write.yaffs") && strcmp(sub, "write.yaffsuc"))
		|| (read && strcmp(sub, "read") && strcmp(sub, "read.yaffs")) || (!write && !read)) {
		out("Usage: nand erase|write|write.yaffs|write.yaffsuc|read|read.yaffs|bad|scrub\r\n");
		return 0;
	}
	if (!args_hex(argc, argv, 2, v, 3))
		return 0;
	unsigned char *mem = ddr_or_error(v[0], v[2]);
	if (!mem)
		return 0;
	out("\r\nNAND %s: device 0 offset 0x%llx, size 0x%llx\r\n", write ? "write" : "read", (unsigned long long)v[1],
		(unsigned long long)v[2]);
	/* the whole range is checked before anything is written */
	int64_t span = nand_xfer(mem, v[1], v[2], write, yaffs, 1);
	if (span >= 0)
		span = nand_xfer(mem, v[1], v[2], write, yaffs, 0);
	if (span < 0)
		return 0;
	out(" %llu bytes %s: OK\r\n", (unsigned long long)v[2], write ? "written" : "read");
	if (write)
		out("len_incl_bad is %lld\r\n", (long long)span);
	else {
		last_read_addr = v[0];
		last_read_len = v[2];
	}
	return 1;
}

/* ---------- SPI ---------- */

static int cmd_sf(int argc, char **argv)
{
	uint64_t v[3];
	const char *sub = argc > 1 ? argv[1] : "";
	if (strcmp(sub, "probe") == 0) {
		uint64_t cs = 0;
		if (argc > 2 && (!parse_hex(argv[2], &cs) || cs > 1)) {
			out("Invalid bus %s (err=-19)\r\nFailed to initialize SPI flash at %s\r\n", argv[2], argv[2]);
			return 0;
		}
		spi_cs = (int)cs;
		char b[32], c[32];
		size_text(b, sizeof(b), spi_block);
		size_text(c, sizeof(c), fl_spi[cs].size);
		out("SF: Detected STANDIN-SPI%d with page size 256 Bytes, erase size %s, total %s\r\n", spi_cs, b, c);
		return 1;
	}
	int erase = strcmp(sub, "erase") == 0, write = strcmp(sub, "write") == 0, read = strcmp(sub, "read") == 0;
	if (!erase && !write && !read) {
		out("Usage: sf probe|erase|write|read\r\n");
		return 0;
	}
	if (spi_cs < 0) {
		out("No SPI flash selected. Please run `sf probe'\r\n");
		return 0;
	}
	const struct flash *f = &fl_spi[spi_cs];
	if (erase) {
		if (!args_hex(argc, argv, 2, v, 2))
			return 0;
		if (v[0] % spi_block || v[1] % spi_block) {
			out("SF: Erase offset/length not multiple of erase size\r\n");
			return 0;
		}
		if (!flash_put(f, v[0], NULL, v[1])) {
			out("ERROR: attempting erase past flash size (%#llx)\r\n", (unsigned long long)f->size);
			return 0;
		}
		out("SF: %llu bytes @ 0x%llx Erased: OK\r\n", (unsigned long long)v[1], (unsigned long long)v[0]);
		return 1;
	}
	if (!args_hex(argc, argv, 2, v, 3))
		return 0;
	unsigned char *mem = ddr_or_error(v[0], v[2]);
	if (!mem)
		return 0;
	out("device 0 offset 0x%llx, size 0x%llx\r\n", (unsigned long long)v[1], (unsigned long long)v[2]);
	if (!(write ? flash_put(f, v[1], mem, v[2]) : flash_get(f, v[1], mem, v[2]))) {
		out("ERROR: attempting %s past flash size (%#llx)\r\n", sub, (unsigned long long)f->size);
		return 0;
	}
	out("SF: %llu bytes @ 0x%llx %s: OK\r\n", (unsigned long long)v[2], (unsigned long long)v[1],
		write ? "Written" : "Read");
	if (read) {
		last_read_addr = v[0];
		last_read_len = v[2];
	}
	return 1;
}

/* ---------- eMMC ---------- */

/* writes the Android sparse image in mem (at most max bytes) to f from off on */
static int unsparse(const struct flash *f, const unsigned char *mem, uint64_t max, uint64_t off)
{
	if (max < 28 || le(mem, 4) != 0xED26FF3AULL) {
		out("sparse: bad magic\r\n");
		return 0;
	}
	uint64_t hdr = le(mem + 8, 2), chdr = le(mem + 10, 2), blk = le(mem + 12, 4), chunks = le(mem + 20, 4);
	uint64_t p = hdr, pos = off;
	for (uint64_t i = 0; i < chunks; i++) {
		if (p + chdr > max) {
			out("sparse: chunk %llu runs past the data\r\n", (unsigned long long)i);
			return 0;
		}
		uint64_t type = le(mem + p, 2), blocks = le(mem + p + 4, 4), total = le(mem + p + 8, 4);
		uint64_t bytes = blocks * blk;
		if (total < chdr || p + total > max) {
			out("sparse: chunk %llu runs past the data\r\n", (unsigned long long)i);
			return 0;
		}
		int ok = 1;
		if (type == 0xCAC1) {
			ok = total - chdr == bytes && flash_put(f, pos, mem + p + chdr, bytes);
		} else if (type == 0xCAC2) {
			static unsigned char buf[1 << 20];
			ok = total - chdr >= 4;
			for (uint64_t k = 0; ok && k < sizeof(buf); k += 4)
				memcpy(buf + k, mem + p + chdr, 4);
			for (uint64_t k = 0; ok && k < bytes; k += sizeof(buf))
				ok = flash_put(f, pos + k, buf, bytes - k < sizeof(buf) ? bytes - k : sizeof(buf));
		} else if (type != 0xCAC3 && type != 0xCAC4) {
			out("sparse: unknown chunk type 0x%llx\r\n", (unsigned long long)type);
			return 0;
		}
		if (!ok) {
			out("sparse: write failed at 0x%llx\r\n", (unsigned long long)pos);
			return 0;
		}
		if (type != 0xCAC4)
			pos += bytes;
		p += total;
	}
	out("sparse: %llu chunks, %llu bytes written: OK\r\n", (unsigned long long)chunks,
		(unsigned long long)(pos - off));
	return 1;
}

static int cmd_mmc(int argc, char **argv)
{
	uint64_t v[4];
	const char *sub = argc > 1 ? argv[1] : "";
	if (strcmp(sub, "partconf") == 0) {
		if (!args_hex(argc, argv, 2, v, 4))
			return 0;
		if (v[3] > 2) {
			out("partition %llu not supported\r\n", (unsigned long long)v[3]);
			return 0;
		}
		emmc_part = (int)v[3];
		return 1;
	}
	if (strcmp(sub, "erase") == 0) {
		if (!args_hex(argc, argv, 2, v, 3))
			return 0;
		out("\r\nMMC erase: dev # %llu, block # %llu, count %llu ... ", (unsigned long long)v[0],
			(unsigned long long)v[1], (unsigned long long)v[2]);
		if (!flash_put(&fl_emmc[emmc_part], v[1] * 512, NULL, v[2] * 512)) {
			out("0 blocks erased: ERROR\r\n");
			return 0;
		}
		out("%llu blocks erased: OK\r\n", (unsigned long long)v[2]);
		return 1;
	}
	int sparse = strcmp(sub, "write.ext4sp") == 0, boot = strcmp(sub, "bootwrite") == 0;
	int write = strcmp(sub, "write") == 0 || sparse || boot, read = strcmp(sub, "read") == 0;
	if (!write && !read) {
		out("Usage: mmc write|write.ext4sp|bootwrite|read|erase|partconf\r\n");
		return 0;
	}
	if (!args_hex(argc, argv, 2, v, 4))
		return 0;
	const struct flash *f = &fl_emmc[boot ? 1 : emmc_part];
	unsigned char *mem = ddr_or_error(v[1], sparse ? 28 : v[3] * 512);
	if (!mem)
		return 0;
	if (sparse) {
		uint64_t room = ddr_size - (v[1] - ddr_base);
		return unsparse(f, mem, v[3] * 512 < room ? v[3] * 512 : room, v[2] * 512);
	}
	out("\r\nMMC %s: dev # %llu, block # %llu, count %llu ... ", read ? "read" : "write", (unsigned long long)v[0],
		(unsigned long long)v[2], (unsigned long long)v[3]);
	if (!(write ? flash_put(f, v[2] * 512, mem, v[3] * 512) : flash_get(f, v[2] * 512, mem, v[3] * 512))) {
		out("0 blocks %s: ERROR\r\n", read ? "read" : "written");
		return 0;
	}
	out("%llu blocks %s: OK\r\n", (unsigned long long)v[3], read ? "read" : "written");
	if (read) {
		last_read_addr = v[1];
		last_read_len = v[3] * 512;
	}
	return 1;
}

/* ---------- TFTP client ---------- */

static void put16(unsigned char *p, unsigned v)
{
	p[0] = (unsigned char)(v >> 8);
	p[1] = (unsigned char)v;
}

/* fetches (put=0) or sends (put=1) file via the TFTP server at server:port; returns bytes moved or -1 */
static int64_t tftp_xfer(int put, const char *server, int port, const char *file, unsigned char *mem, uint64_t room)
{
	struct sockaddr_in srv = { 0 }, peer = { 0 }, from;
	srv.sin_family = AF_INET;
	srv.sin_port = htons((uint16_t)port);
	if (inet_pton(AF_INET, server, &srv.sin_addr) != 1) {
		out("*** ERROR: `serverip' is not an IPv4 address\r\n");
		return -1;
	}
	int s = socket(AF_INET, SOCK_DGRAM, 0);
	if (s < 0) {
		out("TFTP error: cannot open a socket\r\n");
		return -1;
	}
	struct timeval tv = { 1, 0 };
	setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	static unsigned char pkt[4 + 65464], in[4 + 65464];
	size_t plen = 2;
	put16(pkt, put ? 2 : 1);
	plen += (size_t)snprintf((char *)pkt + plen, sizeof(pkt) - plen, "%s", file) + 1;
	/* no blksize option: the engine's server sends 512-byte blocks only */
	memcpy(pkt + plen, "octet", 6);
	plen += 6;
	int have_peer = 0, retries = 0, last_sent_final = 0;
	uint64_t blksize = 512, pos = 0, hashes = 0;
	unsigned expect = 1;
	int64_t result = -1;
	sendto(s, pkt, plen, 0, (struct sockaddr *)&srv, sizeof(srv));
	for (;;) {
		socklen_t fl = sizeof(from);
		ssize_t n = recvfrom(s, in, sizeof(in), 0, (struct sockaddr *)&from, &fl);
		if (board_cancelled())
			break;
		if (n < 0) {
			if (++retries > 10) {
				out("\r\nTFTP server died; starting again\r\n");
				break;
			}
			out("T ");
			sendto(s, pkt, plen, 0, (struct sockaddr *)(have_peer ? &peer : &srv), sizeof(srv));
			continue;
		}
		if (n < 4 || from.sin_addr.s_addr != srv.sin_addr.s_addr || (have_peer && from.sin_port != peer.sin_port))
			continue;
		unsigned op = (unsigned)in[0] << 8 | in[1], blk = (unsigned)in[2] << 8 | in[3];
		if (op == 5) {
			in[(size_t)n < sizeof(in) ? (size_t)n : sizeof(in) - 1] = 0;
			out("\r\nTFTP error: '%s' (%u)\r\n", (char *)in + 4, blk);
			break;
		}
		if (!have_peer) {
			peer = from;
			have_peer = 1;
		}
		retries = 0;
		if (op == 6) {
			for (char *o = (char *)in + 2; o < (char *)in + n; o += strlen(o) + 1) {
				char *val = o + strlen(o) + 1;
				if (val < (char *)in + n && strcasecmp(o, "blksize") == 0)
					blksize = strtoull(val, NULL, 10);
				o = val;
			}
			if (blksize < 8 || blksize > 65464)
				blksize = 512;
		}
		if (!put && (op == 6 || op == 3)) {
			if (op == 3 && blk == (expect & 0xFFFF)) {
				uint64_t dlen = (uint64_t)n - 4;
				if (dlen > room - pos) {
					out("\r\nTFTP error: trying to overwrite memory past DDR\r\n");
					break;
				}
				memcpy(mem + pos, in + 4, dlen);
				pos += dlen;
				expect++;
				for (; hashes < pos / 65536; hashes++)
					out("#");
				last_sent_final = dlen < blksize;
			}
			plen = 4;
			put16(pkt, 4);
			put16(pkt + 2, op == 6 ? 0 : blk);
			sendto(s, pkt, plen, 0, (struct sockaddr *)&peer, sizeof(peer));
			if (last_sent_final) {
				/* acknowledge what the server still sends, then stop */
				struct timeval lt = { 0, 300000 };
				setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &lt, sizeof(lt));
				while ((n = recvfrom(s, in, sizeof(in), 0, (struct sockaddr *)&from, &fl)) >= 4) {
					if (from.sin_port == peer.sin_port && in[1] == 3) {
						memcpy(pkt + 2, in + 2, 2);
						sendto(s, pkt, 4, 0, (struct sockaddr *)&peer, sizeof(peer));
					}
				}
				result = (int64_t)pos;
				break;
			}
		} else if (put && (op == 6 || op == 4)) {
			if (op == 4 && blk != ((expect - 1) & 0xFFFF))
				continue;
			if (op == 4 && last_sent_final) {
				result = (int64_t)pos;
				break;
			}
			if (op == 6 && expect != 1)
				continue;
			uint64_t dlen = room - pos < blksize ? room - pos : blksize;
			put16(pkt, 3);
			put16(pkt + 2, expect & 0xFFFF);
			memcpy(pkt + 4, mem + pos, dlen);
			plen = 4 + dlen;
			pos += dlen;
			expect++;
			last_sent_final = dlen < blksize;
			for (; hashes < pos / 65536; hashes++)
				out("#");
			sendto(s, pkt, plen, 0, (struct sockaddr *)&peer, sizeof(peer));
		}
	}
	close(s);
	return result;
}

static int cmd_tftp(int argc, char **argv)
{
	uint64_t addr, len = 0;
	if (argc < 3 || argc > 4 || !parse_hex(argv[1], &addr) || (argc == 4 && !parse_hex(argv[3], &len))) {
		out("Usage: tftp <addr> <file> [<length to upload>]\r\n");
		return 0;
	}
	const char *server = env_get("serverip"), *ip = env_get("ipaddr");
	if (!ip) {
		out("*** ERROR: `ipaddr' not set\r\n");
		return 0;
	}
	if (!server) {
		out("*** ERROR: `serverip' not set\r\n");
		return 0;
	}
	const char *portstr = env_get("tftpdstp");
	int port = (int)strtol(portstr ? portstr : board_setting("tftp_port", "69"), NULL, 10);
	int put = argc == 4;
	unsigned char *mem = put ? ddr_or_error(addr, len) : ddr_or_error(addr, 1);
	if (!mem)
		return 0;
	uint64_t room = put ? len : ddr_size - (addr - ddr_base);
	out("Using eth0 device\r\nTFTP %s server %s; our IP address is %s\r\nFilename '%s'.\r\n%s address: 0x%llx\r\n%s: ",
		put ? "to" : "from", server, ip, argv[2], put ? "Save" : "Load", (unsigned long long)addr,
		put ? "Saving" : "Loading");
	int64_t n = tftp_xfer(put, server, port, argv[2], mem, room);
	board_log("  tftp %s %s %s:%d -> %lld bytes", put ? "put" : "get", argv[2], server, port, (long long)n);
	if (n < 0)
		return 0;
	out("\r\ndone\r\nBytes transferred = %lld (%llx hex)\r\n", (long long)n, (unsigned long long)n);
	return 1;
}

/* ---------- other commands ---------- */

static void power_on_log(int ch)
{
	char text[512];
	snprintf(text, sizeof(text), "\r\nBootrom start\r\nBoot Media: %s\r\nSDK Version: %s\r\nReg Name: DDR\r\n",
		media_upper(), board_setting("version", "1.0.0"));
	board_queue(ch, text, strlen(text));
}

static int cmd_getinfo(int argc, char **argv)
{
	char info[256];
	const char *what = argc > 1 ? argv[1] : "";
	if (strcmp(what, "version") == 0) {
		out("version: %s\r\n", board_setting("version", "1.0.0"));
	} else if (strcmp(what, "bootmode") == 0) {
		char m[16];
		snprintf(m, sizeof(m), "%s", boot_media());
		for (char *p = m; *p; p++)
			*p = (char)tolower((unsigned char)*p);
		out("bootmode: %s\r\n", m);
	} else if (strcmp(what, "ddrfree") == 0) {
		out("size:0x%llx baseaddr:0x%llx\r\n", (unsigned long long)ddr_size, (unsigned long long)ddr_base);
	} else if (strcmp(what, "nand") == 0) {
		nand_info(info, sizeof(info));
		out("%s\r\n", info);
	} else if (strcmp(what, "spi") == 0) {
		char b[32], c[32];
		int cs = spi_cs < 0 ? 0 : spi_cs;
		size_text(b, sizeof(b), spi_block);
		size_text(c, sizeof(c), fl_spi[cs].size);
		out("Block:%s Chip:%s Page:256B Name:STANDIN-SPI%d\r\n", b, c, cs);
	} else {
		out("getinfo: unknown item '%s'\r\n", what);
		return 0;
	}
	return 1;
}

static int cmd_setenv(int argc, char **argv)
{
	char value[1024] = "";
	if (argc < 2) {
		out("Usage: setenv name [value ...]\r\n");
		return 0;
	}
	for (int i = 2; i < argc; i++) {
		strncat(value, argv[i], sizeof(value) - strlen(value) - 2);
		if (i + 1 < argc)
			strcat(value, " ");
	}
	env_set(argv[1], value);
	return 1;
}

static int cmd_saveenv(void)
{
	char path[4200];
	snprintf(path, sizeof(path), "%s/env.txt", dir);
	FILE *f = fopen(path, "w");
	if (!f) {
		out("Saving Environment to %s... FAILED\r\n", boot_media());
		return 0;
	}
	for (int i = 0; i < nenv; i++)
		fprintf(f, "%s=%s\n", env[i].name, env[i].value);
	fclose(f);
	out("Saving Environment to %s... done\r\n", boot_media());
	return 1;
}

static int cmd_crc32(int argc, char **argv)
{
	uint64_t v[2];
	if (!args_hex(argc, argv, 1, v, 2))
		return 0;
	unsigned char *mem = ddr_or_error(v[0], v[1]);
	if (!mem)
		return 0;
	uLong crc = crc32(0L, Z_NULL, 0);
	for (uint64_t done = 0; done < v[1];) {
		uInt n = v[1] - done > (1U << 30) ? (1U << 30) : (uInt)(v[1] - done);
		crc = crc32(crc, mem + done, n);
		done += n;
	}
	out("CRC32 for %08llx ... %08llx ==> %08lx\r\n", (unsigned long long)v[0],
		(unsigned long long)(v[0] + v[1] - (v[1] ? 1 : 0)), (unsigned long)crc);
	return 1;
}

static int cmd_unzip(int argc, char **argv)
{
	uint64_t v[2];
	if (!args_hex(argc, argv, 1, v, 2))
		return 0;
	unsigned char *src = ddr_or_error(v[0], 1), *dst = ddr_or_error(v[1], 1);
	if (!src || !dst)
		return 0;
	uint64_t in_room = v[1] > v[0] ? v[1] - v[0] : ddr_size - (v[0] - ddr_base);
	uint64_t out_room = ddr_size - (v[1] - ddr_base);
	z_stream z = { 0 };
	if (inflateInit2(&z, 16 + MAX_WBITS) != Z_OK)
		return 0;
	z.next_in = src;
	z.avail_in = in_room > 0xFFFFFFFFu ? 0xFFFFFFFFu : (uInt)in_room;
	z.next_out = dst;
	z.avail_out = out_room > 0xFFFFFFFFu ? 0xFFFFFFFFu : (uInt)out_room;
	int rc = inflate(&z, Z_FINISH);
	uint64_t n = z.total_out;
	inflateEnd(&z);
	if (rc != Z_STREAM_END) {
		out("Error: inflate() returned %d\r\nGUNZIP: uncompress or overwrite error - must RESET board to recover\r\n", rc);
		return 0;
	}
	out("Uncompressed size: %llu = 0x%llX\r\n", (unsigned long long)n, (unsigned long long)n);
	return 1;
}

/* `usbtftp start|end|error`: the board asks the host for the next file of the setting usbtftp */
static int cmd_usbtftp(int argc, char **argv)
{
	if (argc < 2)
		return 0;
	if (strcmp(argv[1], "end") == 0 || strcmp(argv[1], "error") == 0) {
		usbtftp_next += usbtftp_given;
		usbtftp_given = 0;
		return 1;
	}
	if (strcmp(argv[1], "start") != 0)
		return 0;
	const char *p = board_setting("usbtftp", "");
	for (int i = 0; i < usbtftp_next && p; i++) {
		p = strchr(p, ';');
		if (p)
			p++;
	}
	while (p && *p == ' ')
		p++;
	size_t n = p ? strcspn(p, ";") : 0;
	usbtftp_given = n > 0;
	if (usbtftp_given) {
		char req[512], file[256];
		snprintf(req, sizeof(req), "%.*s", (int)n, p);
		unsigned long long a, len;
		if (sscanf(req, "%llx %255s %llx", &a, file, &len) == 3) {
			last_read_addr = a;
			last_read_len = len;
		}
		out("usbtftp %s\r\n", req);
	}
	return 1;
}

static int run(int ch, int argc, char **argv)
{
	const char *c = argv[0];
	if (strcmp(c, "getinfo") == 0)
		return cmd_getinfo(argc, argv);
	if (strcmp(c, "getinfogpt") == 0) {
		char n[37];
		uint64_t off, len;
		out("info");
		gpt_npending = gpt_next = 0;
		for (uint64_t i = 0; gpt_entry(i, n, &off, &len); i++) {
			if (n[0] && gpt_npending < 64) {
				out("%s%s", gpt_npending ? "/" : "", n);
				snprintf(gpt_pending[gpt_npending++], sizeof(gpt_pending[0]), "%s", n);
			}
		}
		raw_reply = 1;
		return gpt_npending > 0;
	}
	if (strcmp(c, "mmcinfo") == 0) {
		out("Device: STANDIN-EMMC\r\nHigh Capacity: Yes\r\nCapacity: %llu\r\nBus Width: 8-bit\r\n",
			(unsigned long long)fl_emmc[0].size);
		if (ch == CH_USB)
			snprintf(usb_tail, sizeof(usb_tail), "%llu.", (unsigned long long)fl_emmc[0].size);
		return 1;
	}
	if (strcmp(c, "mw.b") == 0) {
		uint64_t v[3];
		if (!args_hex(argc, argv, 1, v, 3))
			return 0;
		unsigned char *mem = ddr_or_error(v[0], v[2]);
		if (mem)
			memset(mem, (int)(v[1] & 0xFF), v[2]);
		return mem != NULL;
	}
	if (strcmp(c, "nand") == 0)
		return cmd_nand(argc, argv);
	if (strcmp(c, "sf") == 0)
		return cmd_sf(argc, argv);
	if (strcmp(c, "mmc") == 0)
		return cmd_mmc(argc, argv);
	if (strcmp(c, "crc32") == 0)
		return cmd_crc32(argc, argv);
	if (strcmp(c, "unzip") == 0)
		return cmd_unzip(argc, argv);
	if (strcmp(c, "tftp") == 0 || strcmp(c, "tftpboot") == 0)
		return cmd_tftp(argc, argv);
	if (strcmp(c, "setenv") == 0)
		return cmd_setenv(argc, argv);
	if (strcmp(c, "saveenv") == 0)
		return cmd_saveenv();
	if (strcmp(c, "printenv") == 0) {
		for (int i = 0; i < nenv; i++)
			if (argc < 2 || strcmp(argv[1], env[i].name) == 0)
				out("%s=%s\r\n", env[i].name, env[i].value);
		return 1;
	}
	if (strcmp(c, "reset") == 0) {
		out("resetting ...\r\n");
		return 1;
	}
	if (strcmp(c, "go") == 0) {
		uint64_t a;
		if (!args_hex(argc, argv, 1, &a, 1))
			return 0;
		out("## Starting application at 0x%08llx ...\r\n", (unsigned long long)a);
		return 1;
	}
	if (strcmp(c, "usbtftp") == 0)
		return cmd_usbtftp(argc, argv);
	if (strcmp(c, "usb") == 0 && argc > 1 && strcmp(argv[1], "start") == 0) {
		out("starting USB...\r\nUSB0:   USB EHCI 1.00\r\n");
		return 1;
	}
	if (strcmp(c, "fastboot") == 0) {
		out("fastboot: %s\r\n", argc > 1 ? argv[argc - 1 - (strcmp(argv[argc - 1], "0") == 0)] : "usb");
		return 1;
	}
	out("Unknown command '%s' - try 'help'\r\n", c);
	return 0;
}

int board_command(int ch, const char *cmd)
{
	char line[4096], *argv[MAXARGS], *save = NULL;
	int argc = 0;
	snprintf(line, sizeof(line), "%s", cmd ? cmd : "");
	line[strcspn(line, "\r\n")] = 0;
	reply_len = 0;
	usb_tail[0] = 0;
	raw_reply = 0;
	out("%s", "");
	char copy[sizeof(line)];
	memcpy(copy, line, sizeof(line));
	for (char *t = strtok_r(copy, " \t", &save); t && argc < MAXARGS; t = strtok_r(NULL, " \t", &save))
		argv[argc++] = t;
	int ok = argc == 0 ? 1 : run(ch, argc, argv);
	if (raw_reply) {
		while (reply_len < 512)
			out("%c", 0);
	} else {
		out("%s", ok ? "[EOT](OK)" : "[EOT](ERROR)");
		if (ok && usb_tail[0])
			out("%s", usb_tail);
	}
	board_clear(ch);
	board_queue(ch, reply, reply_len);
	board_log("%s cmd: %s -> %s", ch_names[ch], line, ok ? "OK" : "ERROR");
	/* on the serial console the library shows the board output itself; the other ways read it back */
	if (ch == CH_SERIAL)
		board_print(STEP_NONE, reply, NULL, ok);
	if (ok && argc && strcmp(argv[0], "reset") == 0)
		board_reset(ch);
	return ok;
}

int board_bytes(int ch, const unsigned char *data, size_t len)
{
	size_t i = 0, start = 0, best = 0, best_len = 0;
	int text = len > 0;
	for (i = 0; i < len; i++) {
		if (!(isprint(data[i]) || data[i] == '\r' || data[i] == '\n' || data[i] == '\t')) {
			text = 0;
			start = i + 1;
		} else if (i + 1 - start > best_len) {
			best = start;
			best_len = i + 1 - start;
		}
	}
	char cmd[4096];
	if (text) {
		size_t n = len < sizeof(cmd) - 1 ? len : sizeof(cmd) - 1;
		memcpy(cmd, data, n);
		cmd[n] = 0;
		cmd[strcspn(cmd, "\r\n")] = 0;
		/* a bare answer typed at a prompt ("y") or a login line is not a command */
		if (strlen(cmd) <= 1) {
			board_log("%s bytes: '%s'", ch_names[ch], cmd);
			return 1;
		}
		board_command(ch, cmd);
		return 1;
	}
	/* a binary frame: acknowledge it; a command carried in it is run */
	static const unsigned char ack = 0xAA;
	board_log("%s frame: %zu bytes", ch_names[ch], len);
	if (best_len >= 2) {
		size_t n = best_len < sizeof(cmd) - 1 ? best_len : sizeof(cmd) - 1;
		memcpy(cmd, data + best, n);
		cmd[n] = 0;
		board_command(ch, cmd);
		char *pending = malloc(q[ch].len - q[ch].pos + 1);
		size_t m = pending ? board_read(ch, pending, q[ch].len - q[ch].pos) : 0;
		board_clear(ch);
		board_queue(ch, (const char *)&ack, 1);
		board_queue(ch, pending ? pending : "", m);
		free(pending);
	} else {
		board_queue(ch, (const char *)&ack, 1);
	}
	return 1;
}

/* ---------- boot ---------- */

void board_reset(int ch)
{
	env_load();
	spi_cs = -1;
	emmc_part = 0;
	usbtftp_next = usbtftp_given = 0;
	board_log("%s board starts (power-on/reset)", ch_names[ch]);
	power_on_log(ch);
}

/* the DDR training report: two PHYs of four bytes, the DQ lines of ddr_bad_dq failing */
static void ddr_training(char *buf, size_t len)
{
	size_t n = 0;
#define ADD(...) (n < len ? n += (size_t)snprintf(buf + n, len - n, __VA_ARGS__) : n)
	for (int phy = 0; phy < 2; phy++) {
		int fail = 0;
		ADD("PHY%d init 0x00000000", phy);
		for (int byte = 0; byte < 4; byte++) {
			ADD(" Byte%d", byte);
			for (const char *p = board_setting("ddr_bad_dq", ""); *p;) {
				char *end;
				long bad_phy = strtol(p, &end, 10), dq;
				if (*end != ':')
					break;
				dq = strtol(end + 1, &end, 10);
				if (bad_phy == phy && dq / 8 == byte) {
					ADD("\r\nErr 0x%08lx\r\n", dq);
					fail = 1;
				}
				for (p = end; *p == ',' || *p == ' ';)
					p++;
			}
		}
		ADD(" %s\r\n", fail ? "Fail" : "Pass");
	}
#undef ADD
}

int board_boot(int ch, const char *path, int ddr_only)
{
	char info[256], text[1024];
	board_print(STEP_SEND_TYPE_FRAME, "Bootrom start\r\n", NULL, 1);
	ddr_training(text, sizeof(text));
	board_print(STEP_SEND_PARAM_AREA, NULL, text, 1);
	if (board_cancelled())
		return 0;
	if (path && !board_file_to_ddr(path, ddr_base, STEP_SEND_BOOT_IMAGE)) {
		board_print(STEP_SEND_BOOT_IMAGE, "Failed to send the boot image\r\n", NULL, 0);
		return 0;
	}
	nand_info(info, sizeof(info));
	snprintf(text, sizeof(text),
		"\r\nSystem startup\r\nBoot Media: %s\r\nCheck nand flash controller\r\nNAND:  %s\r\n"
		"MMC/SD Card:\r\n    Capacity: %llu\r\n%s",
		media_upper(), info, (unsigned long long)fl_emmc[0].size, ddr_only ? "" : "start download process.\r\n");
	board_clear(ch);
	board_queue(ch, text, strlen(text));
	board_print(STEP_WAIT_BOOT_RUN, text, NULL, 1);
	spi_cs = -1;
	emmc_part = 0;
	board_log("%s boot %s -> DDR 0x%llx%s", ch_names[ch], path ? path : "(no file)", (unsigned long long)ddr_base,
		ddr_only ? " (DDR)" : "");
	return 1;
}

/* ---------- all-in-one image ---------- */

static FILE *aio_open(const char *path, uint64_t *count)
{
	unsigned char h[8];
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (f && fread(h, 1, 8, f) == 8 && memcmp(h, "AIO1", 4) == 0) {
		*count = le(h + 4, 4);
		return f;
	}
	if (f)
		fclose(f);
	return NULL;
}

int board_aio_list(const char *path, char *out_buf, size_t outlen)
{
	uint64_t count;
	unsigned char e[48];
	FILE *f = aio_open(path, &count);
	if (!f)
		return -1;
	size_t used = 0;
	out_buf[0] = 0;
	for (uint64_t i = 0; i < count && fread(e, 1, 48, f) == 48; i++) {
		int n = snprintf(out_buf + used, outlen - used, "%.32s,%llu,%llu,%llu;", (char *)e,
			(unsigned long long)le(e + 36, 4), (unsigned long long)le(e + 40, 8), (unsigned long long)i);
		if (n < 0 || (size_t)n >= outlen - used)
			break;
		used += (size_t)n;
	}
	fclose(f);
	return (int)count;
}

int board_aio_entry(const char *path, int index, unsigned char **data, uint64_t *len, uint64_t *start, char *name)
{
	uint64_t count;
	unsigned char e[48];
	FILE *f = aio_open(path, &count);
	if (!f)
		return 0;
	int ok = index >= 0 && (uint64_t)index < count && fseek(f, 8 + 48L * index, SEEK_SET) == 0
		&& fread(e, 1, 48, f) == 48;
	if (ok) {
		memcpy(name, e, 32);
		name[32] = 0;
		*len = le(e + 36, 4);
		*start = le(e + 40, 8);
		*data = malloc(*len ? *len : 1);
		ok = *data && fseek(f, (long)le(e + 32, 4), SEEK_SET) == 0 && fread(*data, 1, *len, f) == *len;
		if (!ok) {
			free(*data);
			*data = NULL;
		}
	}
	fclose(f);
	return ok;
}

/* ---------- splitting sparse / yaffs files (host side) ---------- */

static char split_src[4096];
static char *split_list;

static void split_reset(const char *path)
{
	snprintf(split_src, sizeof(split_src), "%s", path);
	free(split_list);
	split_list = calloc(1, 1);
}

static void split_add(uint64_t len, const char *part)
{
	size_t old = strlen(split_list), add = strlen(part) + 32;
	char *nb = realloc(split_list, old + add);
	if (!nb)
		return;
	split_list = nb;
	snprintf(split_list + old, add, "%llu,%s,", (unsigned long long)len, part);
}

int board_split_list(const char *path, char *out_buf, size_t outlen)
{
	if (!split_list || !path || strcmp(path, split_src) != 0) {
		out_buf[0] = 0;
		return 0;
	}
	snprintf(out_buf, outlen, "%s", split_list);
	return 1;
}

static void put_le(unsigned char *p, uint64_t v, int n)
{
	for (int i = 0; i < n; i++, v >>= 8)
		p[i] = (unsigned char)v;
}

/* one output part of a sparse split */
struct spart {
	FILE *f;
	char path[4200];
	uint64_t bytes, blocks, chunks;
};

static int spart_close(struct spart *p, uint64_t blk)
{
	unsigned char h[28] = { 0 };
	if (!p->f)
		return 1;
	put_le(h, 0xED26FF3A, 4);
	put_le(h + 4, 1, 2);
	put_le(h + 8, 28, 2);
	put_le(h + 10, 12, 2);
	put_le(h + 12, blk, 4);
	put_le(h + 16, p->blocks, 4);
	put_le(h + 20, p->chunks, 4);
	int ok = fseek(p->f, 0, SEEK_SET) == 0 && fwrite(h, 1, 28, p->f) == 28;
	ok = fclose(p->f) == 0 && ok;
	p->f = NULL;
	split_add(p->blocks * blk, p->path);
	return ok;
}

static int spart_chunk(struct spart *p, const char *src, int *index, uint64_t packet, uint64_t blk,
	const unsigned char *ch, FILE *in, uint64_t data)
{
	if (p->f && p->bytes + 12 + data > packet && !spart_close(p, blk))
		return 0;
	if (!p->f) {
		snprintf(p->path, sizeof(p->path), "%s.sparse%d", src, (*index)++);
		p->f = fopen(p->path, "wb+");
		if (!p->f || fseek(p->f, 28, SEEK_SET) != 0)
			return 0;
		p->bytes = 28;
		p->blocks = p->chunks = 0;
	}
	if (fwrite(ch, 1, 12, p->f) != 12)
		return 0;
	static unsigned char buf[1 << 20];
	for (uint64_t done = 0; done < data;) {
		size_t n = data - done > sizeof(buf) ? sizeof(buf) : (size_t)(data - done);
		if (fread(buf, 1, n, in) != n || fwrite(buf, 1, n, p->f) != n)
			return 0;
		done += n;
	}
	p->bytes += 12 + data;
	p->blocks += le(ch + 4, 4);
	p->chunks++;
	return 1;
}

int board_split_sparse(const char *path, uint64_t packet)
{
	unsigned char h[28], ch[12];
	FILE *in = path ? fopen(path, "rb") : NULL;
	split_reset(path ? path : "");
	if (!in)
		return 0;
	if (fread(h, 1, 28, in) != 28 || le(h, 4) != 0xED26FF3AULL || le(h + 10, 2) != 12) {
		fclose(in);
		return 0;
	}
	uint64_t blk = le(h + 12, 4), chunks = le(h + 20, 4);
	uint64_t max_blocks = packet > 28 + 12 + blk ? (packet - 28 - 12) / blk : 1;
	struct spart part = { 0 };
	int index = 0, ok = fseek(in, (long)le(h + 8, 2), SEEK_SET) == 0 && blk > 0;
	for (uint64_t i = 0; ok && i < chunks; i++) {
		ok = fread(ch, 1, 12, in) == 12;
		uint64_t type = le(ch, 2), blocks = le(ch + 4, 4), data = le(ch + 8, 4) - 12;
		if (!ok || le(ch + 8, 4) < 12)
			break;
		if (type == 0xCAC4) {
			ok = fseek(in, (long)data, SEEK_CUR) == 0;
		} else if (type == 0xCAC1) {
			/* a raw chunk larger than a packet goes out in pieces */
			while (ok && blocks) {
				uint64_t take = blocks < max_blocks ? blocks : max_blocks;
				put_le(ch + 4, take, 4);
				put_le(ch + 8, 12 + take * blk, 4);
				ok = ok && spart_chunk(&part, path, &index, packet, blk, ch, in, take * blk);
				blocks -= take;
			}
		} else {
			ok = spart_chunk(&part, path, &index, packet, blk, ch, in, data);
		}
	}
	fclose(in);
	ok = spart_close(&part, blk) && ok;
	board_log("SplitSparseFile %s packet 0x%llx -> %d parts%s", path, (unsigned long long)packet, index,
		ok ? "" : " FAILED");
	return ok;
}

int board_split_yaffs(const char *path, uint64_t packet, uint64_t page, uint64_t oob)
{
	FILE *in = path ? fopen(path, "rb") : NULL;
	split_reset(path ? path : "");
	if (!in)
		return 0;
	if (page + oob == 0) {
		fclose(in);
		return 0;
	}
	uint64_t max = packet / (page + oob) * (page + oob);
	if (max == 0)
		max = page + oob;
	unsigned char *buf = malloc(max);
	int index = 0, ok = buf != NULL;
	size_t n;
	while (ok && (n = fread(buf, 1, max, in)) > 0) {
		char part[4200];
		snprintf(part, sizeof(part), "%s.yaffs%d", path, index++);
		FILE *o = fopen(part, "wb");
		ok = o && fwrite(buf, 1, n, o) == n;
		if (o)
			ok = fclose(o) == 0 && ok;
		split_add(n, part);
	}
	free(buf);
	fclose(in);
	board_log("SplitYaffsFile %s page %llu oob %llu -> %d parts%s", path, (unsigned long long)page,
		(unsigned long long)oob, index, ok ? "" : " FAILED");
	return ok;
}
