/*
 * Lists the nandimg arguments in order, from cmdType through block.
 */
package com.quanenix.burn.model.cmdline;

public enum ENandImg {
	cmdType, chipName, flash, inputFile, fastboot, pageSizeEccType, oobsize, fileSystem, randomizer, block
}
