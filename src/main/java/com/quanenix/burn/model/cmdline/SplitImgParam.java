/*
 * Lists the splitimg arguments in order: command, XML, DDR size, output file.
 */
package com.quanenix.burn.model.cmdline;

public enum SplitImgParam {

	cmdType, xmlPath, ddrSize, outputFile
}
