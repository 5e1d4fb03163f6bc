/*
 * Binds native I2C functions through JNA so that each interface method calls the native function
 * of the same name.
 */
package org.quanenix.connector.api.i2c.jni;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.quanenix.connector.api.i2c.I2cUtils;

public interface II2cDllByJNA extends Library {
	/**
	 * The library loads when this constant is first accessed. On 64-bit Windows, for example, the
	 * path is the install path followed by "Resources/I2C/64bit/libice.dll", and other platforms
	 * load libice.so.
	 */
	II2cDllByJNA instance = (II2cDllByJNA) Native.loadLibrary(I2cUtils.getInstallPath() + "Resources/I2C/"
			+ (Platform.is64Bit() ? "64bit/" : "32bit/")
			+ (Platform.isWindows() ? "libice.dll" : "libice.so"), II2cDllByJNA.class);

	int I2C_OpenChannel(int InChIdx, int clock_rate);

	int I2C_CloseChannel(int ChIdx);

	/**
	 * The byte arrays are handed to the native code by JNA, so their lengths must suit TxSize and
	 * whatever the native side writes.
	 */
	int I2C_DeviceStream(int ChIdx, int SlaveID, int DevID, byte[] DataSend, int TxSize, byte[] DataRecv);

}
