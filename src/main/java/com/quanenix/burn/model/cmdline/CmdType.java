/*
 * Names the command kinds the tool recognises, one per operation.
 */
package com.quanenix.burn.model.cmdline;

public enum CmdType {
	version, help, burn, nandimg, emmcimg, burnboot, erase,splitimg
}
