/*
 * Binds through JNA to the native I2C bridge library. The library is loaded when the interface is
 * first initialised, from the folder that holds the libbootrom library, as libi2c.dll on Windows
 * and libi2c.so elsewhere.
 */
package com.quanenix.burn.jna;

import com.quanenix.burn.utilitily.ToolUtils;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

/**
 * The vendor's I2C bridge library (FTDI); 0 = FT_OK.
 */
public interface I2cDllByJNA extends Library {
	I2cDllByJNA instance = (I2cDllByJNA) Native.loadLibrary(new File(ToolUtils.getLibbootromPath()).getParent()
			+ File.separator + (Platform.isWindows() ? "libi2c.dll" : "libi2c.so"), I2cDllByJNA.class);

	int I2C_OpenChannel(int channel, int clockRate, int mode);

	int I2C_CloseChannel(int channel);

	int I2C_DeviceStream(int channel, int slaveAddress, int txSize, byte[] txData, int rxSize, byte[] rxData);
}
