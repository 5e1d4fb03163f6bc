/*
 * Binds through JNA to the native burn library, loaded from the full path ToolUtils reports; the
 * other native bindings load from that path's folder. The open and create functions for a serial
 * port, serial server, UDP socket or USB device return a long descriptor, which the send, receive,
 * download and upload functions then take. The Set functions take no descriptor, so any state they
 * keep belongs to the loaded library as a whole, not to one device. The callback interfaces carry
 * progress text and a cancel poll from the native side.
 */
package com.quanenix.burn.jna;

import com.quanenix.burn.utilitily.ToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The vendor's libburn: serial/socket/UDP/USB bootrom download, board commands and file transfer.
 */
public interface LibBootromByJNA extends Library {
	LibBootromByJNA instance = (LibBootromByJNA) Native.loadLibrary(ToolUtils.getLibbootromPath(),
			LibBootromByJNA.class);

	interface JavaCallbackAdd extends Callback {
		void printInfo(int nStep, String comName, String printInfo, String debugInfo, int curStepSuccess);
	}

	interface JavaCallbackCancel extends Callback {
		int isCancel();
	}

	/**
	 * JNA keeps no reference to a registered callback, so the Java object must stay referenced
	 * while the native side may still call it.
	 */
	void RegisterPrint(JavaCallbackAdd callback);

	void RegisterCancel(JavaCallbackCancel callback);

	/**
	 * For byte[] arguments, JNA passes a pointer to native memory and copies that memory back into
	 * the array after the call.
	 */
	int GetSerialPortList(byte[] comName, int length);

	long OpenSerialComm(String comName, int baudRate);

	long CreateSerialPortServer(String ip, int port);

	long CreateUdpSocket(String ip, int port);

	long OpenUsbDevice(int vid, int pid, int usbNum);

	int DestroyDevice(long fd);

	int SendCmd(long fd, String command, int dataLen, int isReply, int timeout);

	int SendBytes(long fd, byte[] data, int dataLen);

	int RecvCmd(long fd, byte[] data, int dataLen);

	int RecevieBytes(long fd, byte[] data, int dataLen);

	void SetChipType(int chipDepartment, int chipType);

	void SetDdrOrFlash(int ddrOrFlash);

	void SetPacketSize(int packetSize);

	void SetReboot(int isReboot);

	void SetDllPath(String dllPath);

	void SetTypeFrameFrequency(int frequency);

	void SetTypeFrameTimeout(int timeout);

	void SetBeforeBurningDelayTime(int delayTime);

	void SetBurnFileIndex(int index);

	void SetSerialParam(int stopBit, int parity);

	int SendReset(long fd);

	int BootromBootDownload(long fd, String filePath);

	int BootromBootDownloadEX(long fd, byte[] data, long len, long burnAddress);

	int DownloadEX(long fd, byte[] data, long len, long burnAddress);

	long GetBootDdrAddr(long fd);

	int IsCa(long fd);

	int DownloadData(long fd, String fileName, int ddrAddress);

	int UploadFile(long fd, int bootDdrAddr, long flashAddr, long length, String fileName);

	int UploadFileByUsbTftp(long fd, String fileName);

	int SplitSparseFile(String fileName, String fileSystem, long address, long length);

	int SplitYaffsFile(String fileName, String fileSystem, long address, long length, long page, long oob);

	int GetSparseFileXmlList(String fileName, byte[] sparseFileXmlList);

	int ParsePartition(String fileName, byte[] fileInfo, int length);
}
