package org.quanenix.tftp.server;

import java.net.InetAddress;

/**
 * This class is used to notify about current upload and download proceedings.
 */
public interface EventListener {

	/**
	 * client and port identify the remote end of the transfer.
	 */
	void onAfterDownload(InetAddress client, int port, String filename,
			boolean success);

	void onAfterUpload(InetAddress client, int port, String filename,
			boolean success);

}
