/*
 * Binds through JNA to the native USB library, loaded from the libbootrom library's folder under a
 * file name chosen by platform. The open functions hand back the device handle through a
 * one-element long array. The other device functions take that handle as a plain long.
 */
package com.quanenix.burn.jna;

import com.quanenix.burn.utilitily.ToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;

/**
 * The vendor's USB (libusb fastboot) library.
 */
public interface LibAndroidUsbByJNA extends Library {
	LibAndroidUsbByJNA instance = (LibAndroidUsbByJNA) Native.loadLibrary(
			new File(ToolUtils.getLibbootromPath()).getParent() + File.separator
					+ (Platform.isWindows() ? "libandroidusb.dll" : "libandroidusb.so"),
			LibAndroidUsbByJNA.class);

	interface JavaCallbackAdd extends Callback {
		void printInfo(String printInfo, String debugInfo);
	}

	interface JavaCallbackCancel extends Callback {
		int isCancel();
	}

	/**
	 * JNA does not keep a registered callback alive, so the Java object must stay referenced for
	 * as long as the native side may call it.
	 */
	void RegisterPrint(JavaCallbackAdd callback);

	void RegisterCancel(JavaCallbackCancel callback);

	/**
	 * JNA passes the array as a pointer to native memory and copies any change back into it after
	 * the call, which is how an out value such as the handle reaches Java.
	 */
	int OpenUsb(long[] handle, int vid, int pid, int usbNum);

	int USB_Open(long[] handle, int isExistsSerial, String serialNumber);

	void USB_Close(long handle);

	int USB_SendData(long handle, byte[] data, int len, int timeout);

	int USB_RecvData(long handle, byte[] data, int len, int timeout);

	int USB_DownloadFileGpt(long handle, String filePath);

	int USB_DownloadFile(long handle, String filePath, int ddrAddress);

	int USB_UploadFile(long handle, String filePath, int ddrAddress, int length);

	int USB_EraseGptPartiton(long handle, String partitionName, int timeout);

	int USB_EraseFlash(long handle, int ddrAddress, int length, int timeout);
}
