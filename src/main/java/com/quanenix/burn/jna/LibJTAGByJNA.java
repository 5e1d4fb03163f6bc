/*
 * Binds through JNA to the native JTAG library in the libbootrom folder; the method names carry
 * the jtag_ prefix to match its exported symbols. jtag_BootDownload hands values back through its
 * one-element initDdrAddr and errorCode arrays, which JNA copies back after the call.
 */
package com.quanenix.burn.jna;

import com.quanenix.burn.utilitily.ToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

/**
 * The vendor's JTAG library (FT2232 adapter): boot download, commands and file transfer over JTAG.
 */
public interface LibJTAGByJNA extends Library {
	/** folder of the native libraries, handed to jtag_BootDownload */
	String JTAG_DLL_PATH = new File(ToolUtils.getLibbootromPath()).getParent() + File.separator;

	LibJTAGByJNA instance = (LibJTAGByJNA) Native.loadLibrary(
			JTAG_DLL_PATH + (Platform.isWindows() ? "libjtag.dll" : "libjtag.so"), LibJTAGByJNA.class);

	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes any number derived
	 * from it for jtagChipType.
	 */
	enum EJtagChipType {
		k1, w1, k2, s6, s7
	}

	interface JavaCallbackAdd extends Callback {
		void printInfo(String printInfo, String debugInfo);
	}

	interface JavaCallbackCancel extends Callback {
		int isCancel();
	}

	void jtag_RegisterPrint(JavaCallbackAdd callback);

	void jtag_RegisterCancel(JavaCallbackCancel callback);

	void jtag_SetFrequency(int level);

	void jtag_SetFT2232Chip(int ft2232Model);

	int jtag_BootDownload(int jtagChipType, String commName, int ddrOrFlash, long[] initDdrAddr, String filePath,
			String dllPath, int[] errorCode);

	/**
	 * JNA copies the returned C string into a new Java String.
	 */
	String jtag_SendCmd(byte[] data, int length, long timeout);

	String jtag_SendCmd_Semihosting(byte[] data, int length, long timeout);

	boolean jtag_LoadFile(String filePath, long ddrAddr);

	boolean jtag_DumpFile(String filePath, long ddrAddr, long length);

	void jtag_Release();

	boolean jtag_StartSignalTest();

	boolean jtag_StopSignalTest();
}
