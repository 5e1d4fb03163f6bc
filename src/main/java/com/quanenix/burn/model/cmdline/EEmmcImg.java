/*
 * Lists the emmcimg arguments in order, from cmdType to xmlPath.
 */
package com.quanenix.burn.model.cmdline;

public enum EEmmcImg {
	cmdType, chipName, outputFile, xmlPath
}
