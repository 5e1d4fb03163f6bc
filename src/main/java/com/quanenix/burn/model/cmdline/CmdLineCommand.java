/*
 * Holds the long and short option spellings that pick which command-line operation runs; the class
 * has no behaviour, only string constants.
 */
package com.quanenix.burn.model.cmdline;

public class CmdLineCommand {

	/**
	 * 版本号
	 */
	public static final String VERSION = "--version";
	public static final String VERSION_SHORT = "-v";

	/**
	 * 帮助
	 */
	public static final String HELP = "--help";
	public static final String HELP_SHORT = "-h";

	/**
	 * 烧录
	 */
	public static final String BURN = "--burn";
	/**
	 * This is the burn-with-MAC variant; its short form keeps the double-dash prefix, as "--bm".
	 */
	public static final String BURN_MAC = "--burnmac";
	public static final String BURN_MAC_SHORT = "--bm";
	public static final String BURN_SHORT = "-b";
	
	/**
	 * 指定位置分区烧录
	 */
	public static final String BURN_ADDR = "--burnaddr";
	public static final String BURN_ADDR_SHORT = "-ba";

	/**
	 * 烧录BOOT
	 */
	public static final String BURN_BOOT = "--burnboot";
	
	/**
	 * 擦除
	 */
	public static final String ERASE="--erase";
	public static final String ERASE_SHORT= "-er";
	
	/**
	 * This is the short form of --burnboot, declared apart from its long form, after the erase
	 * options.
	 */
	public static final String BURN_BOOT_SHORT = "-bb";

	/**
	 * 制作nand镜像或者emmc镜像
	 */
	public static final String NAND_IMG = "--nandimg";
	/**
	 * The "-n" spelling is also the chip-name parameter in CmdLineParam, just as "-b" and "-s"
	 * there name the burn file path and the socket.
	 */
	public static final String NAND_IMG_SHORT = "-n";
	public static final String EMMC_IMG = "--emmcimg";
	public static final String EMMC_IMG_SHORT = "-e";

	/**
	 * 分割镜像
	 */
	public static final String SPLIT_IMG = "--splitimg";

	public static final String SPLIT_IMG_SHORT = "-s";
}
