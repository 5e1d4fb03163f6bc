/*
 * Gives each burnboot argument its position by ordinal, starting with cmdType at 0.
 */
package com.quanenix.burn.model.cmdline;

public enum EBurnBoot {
	cmdType, chipName, mode, port, flash, boot, programmer, xmlPath, configPath
}
