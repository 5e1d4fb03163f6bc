package org.quanenix.tftp.common;

import java.io.IOException;
import java.net.DatagramPacket;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;

public class TFTPCommon extends TFTP {
    /**
     * send data
     * 
     * @param packet
     *            :TFTP data packet from client
     * @param dategramPacket
     *            : Datagram packet which contain the TFTP data packet
     * @throws IOException
     */
    public void sendTftpPacket(TFTPPacket packet,
                               DatagramPacket dategramPacket) throws IOException {
        // Only the datagram is sent; the packet goes only to the base class trace hook, so the
        // caller keeps the two in step. The socket must already be open.
        trace(">", packet);
        _socket_.send(dategramPacket);
    }
}
