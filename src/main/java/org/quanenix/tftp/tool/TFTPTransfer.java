/*
 * Serves one TFTP read or write request on its own socket, opened in run and closed there whatever
 * the outcome, after which the object removes itself from the shared transfers set. For a read it
 * resolves the file under the server directory, sends an option acknowledgement and waits for ACK
 * 0, then streams the file in a sliding window whose state lives in tftpInfo. For a write it sends
 * the option acknowledgement without waiting, then receives DATA blocks, writes each new one,
 * acknowledges it, and stops at the first short block.
 */
package org.quanenix.tftp.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quanenix.tftp.common.OptionAck;
import org.quanenix.tftp.common.TFTPCommon;
import org.quanenix.tftp.common.TFTPOption;
import org.quanenix.tftp.prefences.TFTPPreferences;

public class TFTPTransfer implements Runnable {

    private Logger logger = LogManager.getLogger(TFTPTransfer.class);

    /**
     * Read once from the preferences; getTimeout() returns it and updateSocketTimeout scales it,
     * so the "timeout" option a client requests is only echoed in the OACK and never changes how
     * long this side waits.
     */
    public  int timeout = TFTPPreferences.getTimeout();

    /**
     * Shared by both checkTFTPAckPacket overloads; because the test is retransmits++ > 50, the
     * IOException is thrown on the 52nd resend round.
     */
    private int TFTP_MAXRETRIES =50;

    private TFTPPacket tftpPacket;

    /**
     * Applied before open in run, so it governs the write path; a read overrides it per window
     * pass in updateSocketTimeout.
     */
    private int socketTimeout;

    /**
     * Used only by handleWrite: the number of receive timeouts tolerated per block and the number
     * of extra receives after the final block.
     */
    private int maxTimeoutRetries;

    private File serverDirectory;

    /**
     * The set that tracks live transfers; run removes this object from it in its finally block
     * while holding the set's own lock.
     */
    private HashSet<TFTPTransfer> transfers;

    /**
     * Created only when run starts, so shutdown works only after that.
     */
    TFTPCommon transferTftp = null;

    /**
     * Window state written by sendFileToClientByWindowSize and advanced by the window overload of
     * checkTFTPAckPacket, one acknowledged block at a time.
     */
    private final TftpInfo tftpInfo = new TftpInfo();

    public TFTPTransfer(TFTPPacket tftpPacket,int socketTimeout,
                        int maxTimeoutRetries,File serverDirectory,
                        HashSet<TFTPTransfer> transfers){
        this.socketTimeout = socketTimeout;
        this.tftpPacket = tftpPacket;
        this.maxTimeoutRetries = maxTimeoutRetries;
        this.serverDirectory = serverDirectory;
        this.transfers = transfers;

    }

    /**
     * Meant to be called from another thread; closing the socket makes a blocked receive in the
     * transfer thread fail, and a RuntimeException from close is only printed.
     */
    public void shutdown() {
        try{
            transferTftp.close();
        }catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try {
            logger.info("TFTPTransfer run...");
            transferTftp = new TFTPCommon();
            // Buffered operations and the default timeout are set before open so the opened socket
            // starts with that timeout.
            transferTftp.beginBufferedOps();
            transferTftp.setDefaultTimeout(this.socketTimeout);
            transferTftp.open();
            logger.info("TFTPTransfer open");
            logger.info("tftpTimeout:" + timeout);
            logger.info("winsize block count:" + TFTPService.getWinSizeBlockCount());

            // Any other packet type is neither read nor written; the finally block still closes
            // the socket.
            if (this.tftpPacket instanceof TFTPReadRequestPacket) {
                  logger.info("TFTPTransfer handle Read");
                  handleRead((TFTPReadRequestPacket) tftpPacket);
            }else if(this.tftpPacket instanceof TFTPWriteRequestPacket){
                logger.info("TFTPTransfer handle Write");
                  handleWrite( (TFTPWriteRequestPacket) tftpPacket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (TFTPPacketException e) {
            e.printStackTrace();

        }finally{
            // Runs on every exit, including the IOException thrown after too many retransmits, so
            // the socket is released and the object leaves the shared set.
            if(transferTftp != null && transferTftp.isOpen()){
                logger.info("transferTftp close.");
                transferTftp.endBufferedOps();
                transferTftp.close();
            }
            synchronized (transfers) {
                transfers.remove(this);
            }
        }
        logger.info("TFTPTransfer end.");
    }

    /**
     * Falls back to 5 when the option is absent, empty or not a number ("abc" prints a stack trace
     * and yields 5); zero and negative values are returned unchanged.
     */
    private int getTimeout(String TimeoutString) {
        int blksize = 5;
        if (TimeoutString != null && !TimeoutString.isEmpty()) {
            try {
                blksize = Integer.parseInt(TimeoutString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return blksize;
    }

    /**
     * Falls back to 512 when absent or not a number and caps larger values: "2048" gives 1468,
     * "1024" gives 1024; values below 512, including 0, pass through.
     */
    private int getBlkSize(String blksizeString) {
        int blksize = 512;
        if (blksizeString != null && !blksizeString.isEmpty()) {
            try {
                blksize = Integer.parseInt(blksizeString);
                if (blksize> 1468){
                    blksize = 1468;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return blksize;
    }

    private void handleRead(TFTPReadRequestPacket trrp) {
        InputStream bis = null;
        int blksize = getBlkSize(trrp.getOptions().get("blksize"));
        // This local shadows the timeout field and only feeds the OACK.
        int timeout = getTimeout(trrp.getOptions().get("timeout"));
        // Buffers are resized before any packet is sent so a block of blksize bytes fits.
        transferTftp.resetBuffersToSize(blksize);
        logger.info("blksize:" + blksize);
        logger.info("timeout:" + timeout);
        int fileLen =0;
        try {
            // Passing false means no directories are created; a path outside the server directory
            // throws FileNotFoundException and is answered below as FILE_NOT_FOUND.
            File file = buildFile(serverDirectory, trrp.getFilename(), false);
            bis = new BufferedInputStream(new FileInputStream(file));
            // The available byte count is taken as the file length and goes to the client as
            // tsize.
            fileLen = bis.available();

            // Mode 0 is netascii; conversion changes the byte count, so the length is recomputed
            // from the converted stream and the file is read through that conversion.
            if (trrp.getMode() == 0) {
                   fileLen = getNetAsciiLength(file);
                   bis = new ToNetASCIIInputStream(bis);
            }
            try {
                logger.info("send Option Oack.");
                // Passing 0 makes sendOptionOack wait for the client's ACK 0 before any data is
                // sent.
                sendOptionOack(fileLen,trrp.getAddress(),trrp.getPort(),blksize,timeout, 0);
                sendFileToClientByWindowSize(trrp, blksize, bis,fileLen);
                logger.info("send data end.");
            } catch (TFTPPacketException e) {
                logger.error("timeout:" + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            try {
                transferTftp.bufferedSend(new TFTPErrorPacket(trrp.getAddress(), trrp.getPort(), TFTPErrorPacket.FILE_NOT_FOUND,
                        e.getMessage()));
            } catch (IOException ioException) {
                logger.error("timeout:" + ioException.getMessage());
            }

        } catch (IOException e) {
            logger.error("timeout:" + e.getMessage());
        } finally {
            try {
                if(bis != null){
                    bis.close();
                }
            } catch (IOException e) {
                logger.error("timeout:" + e.getMessage());
            }
            logger.info("handle Read file :" +trrp.getFilename() + " close.");
        }
    }


    /**
     * Waits for the ACK of the oldest unacknowledged block in the window; on a match it advances
     * curAckIndex by one, adds that block's length to totalBytes and drops it from the list. A
     * receive exception leaves the packet null and counts as a timeout.
     */
    private void checkTFTPAckPacket(List<TFTPDataPacket> winSizeBufferDataList,int expectBlockNumber) throws IOException {
        int receiveNumber = 0;
        int retransmits = 0;

        TFTPPacket tftpPacket = null;
        while(true){
            tftpPacket = null;
            try {
                tftpPacket = transferTftp.bufferedReceive();

            } catch (InterruptedIOException e) {

            } catch (SocketException e) {

                logger.error(e.getMessage());
            } catch (IOException e) {

                logger.error(e.getMessage());
            } catch (TFTPPacketException e) {
                logger.error(e.getMessage());
            }
            // A DATA packet ends the wait with no state change, so the caller's next pass sends
            // nothing new and waits again.
            if (tftpPacket == null || !(tftpPacket instanceof TFTPAckPacket)) {
                if (tftpPacket != null && tftpPacket instanceof TFTPDataPacket) {
                    return;
                }
            }else {
                TFTPAckPacket ack = (TFTPAckPacket) tftpPacket;
                // When the block index has wrapped so the expected number is 0, this branch
                // handles it the same way as the next one.
                if (expectBlockNumber == 0 && ack.getBlockNumber() == expectBlockNumber){
                    if(winSizeBufferDataList != null){
                        tftpInfo.curAckIndex++;
                        tftpInfo.totalBytes += winSizeBufferDataList.get(0).getDataLength();
                        winSizeBufferDataList.remove(0);
                    }
                    return;
                }else if(expectBlockNumber == ack.getBlockNumber()){
                    tftpInfo.curAckIndex++;
                    int length = winSizeBufferDataList.get(0).getDataLength();
                    tftpInfo.totalBytes += length;
                    winSizeBufferDataList.remove(0);
                    return;
                }else{
                    // An ACK for any other block, including a later one, does not advance the
                    // window. Example: blocks 2 to 5 outstanding, ACK 3 and ACK 4 arrive, and the
                    // second mismatch makes receiveNumber 2, so blocks 2 to 5 are all resent.
                    receiveNumber++;
                }
            }
            // Packets that are neither ACK nor DATA fall through here with no resend and the loop
            // receives again.
            if (tftpPacket == null || receiveNumber > 1) {
                logger.info("checkTFTPAckPacket");
                logger.info("expectBlockNumber" + expectBlockNumber);
                // resend every block of the current window that is still unacknowledged
                if(winSizeBufferDataList != null && winSizeBufferDataList.size() >0){
                    for(TFTPDataPacket sentData: winSizeBufferDataList){
                        transferTftp.bufferedSend(sentData);
                        logger.info("send data blockNumber:"+ sentData.getBlockNumber());
                    }
                    receiveNumber = 0;
                }
                // The count never resets inside one wait, so it limits the total resend rounds for
                // a single expected block.
                if (retransmits++ > TFTP_MAXRETRIES) {
                    throw new IOException(getClient(transferTftp) + " Maximum retransmit count exceeded");
                }
                logger.info("retransmits:" + retransmits);
            }
        }
    }

    /**
     * Formats the socket's local address and port as "host:port". The host is omitted when the
     * address is null and the port when it is 0, so both missing gives an empty string.
     */
    public static String getClient(TFTP tftpSock) {
        InetAddress inetAddress = tftpSock.getLocalAddress();
        int localPort = tftpSock.getLocalPort();

        String clientStr = "";
        if (inetAddress != null) {
            clientStr = clientStr + inetAddress.getHostAddress();
        }

        if (localPort != 0) {
            clientStr = clientStr + ":";
            clientStr = clientStr + localPort;
        }
        return clientStr;
    }

    /**
     * Sliding-window sender. Each pass fills the window up to curAckIndex + winSize - 1, then
     * handles exactly one ACK, so the window slides one block per pass.
     */
    private void sendFileToClientByWindowSize(TFTPReadRequestPacket trrp, int blksize, InputStream bis, int fileLen)
            throws SocketException, IOException, InterruptedIOException, TFTPPacketException {

        tftpInfo.curAckIndex = 1;
        tftpInfo.packetSize = blksize;
        // A window of 1 turns the sender into stop-and-wait.
        if(TFTPService.isUsb2EtherNet()){
            tftpInfo.winSize = 1;
        }else{
            tftpInfo.winSize = TFTPService.getWinSizeBlockCount();
        }
        tftpInfo.totalBytes = 0;
        tftpInfo.lastToSend = 1;
        tftpInfo.timeOut = 0;
        tftpInfo.bytesByCountMap.clear();
        List<TFTPDataPacket> winSizeBufferDataList = new ArrayList<>();
        // One is always added, so a length that is an exact multiple ends with an empty block
        // marking the end: 1024 bytes at 512 gives blocks of 512, 512 and 0; 1000 bytes gives 512
        // and 488; 0 bytes gives one empty block.
        tftpInfo.lastBlockOfFile = fileLen / tftpInfo.packetSize;
        tftpInfo.lastBlockOfFile++;
        logger.error("lastBlockOfFile" +tftpInfo.lastBlockOfFile);
        byte[] data = null;
        int read =0;
        do {
            updateSocketTimeout();
            // The loop ends right after the pass that sends the last block; that pass waits for
            // one ACK only, the one for block curAckIndex.
            while (tftpInfo.lastToSend <= Math.min(tftpInfo.curAckIndex+ tftpInfo.winSize -1,
                    tftpInfo.lastBlockOfFile)) {
                    // totalBytes counts only acknowledged bytes, so with several blocks in flight
                    // the array can exceed what is left. The read loop then stops at end of
                    // stream, and read, not data.length, sets the packet length.
                    if(tftpInfo.totalBytes + tftpInfo.packetSize > fileLen){
                        int remainLen = fileLen-tftpInfo.totalBytes;
                        data = new byte[remainLen];
                    }else{
                        data = new byte[tftpInfo.packetSize];
                    }
                    read = 0;
                    int n;
                    // a NetASCII stream hands out no more than the raw bytes left: fill the block
                    while (read < data.length && (n = bis.read(data, read, data.length - read)) > 0) {
                        read += n;
                    }
                    tftpInfo.bytesByCountMap.put(tftpInfo.lastToSend,read);
                    // The index and the expected ACK number are reduced by the same modulus, so
                    // they match after wraparound.
                    int blockNumber = tftpInfo.lastToSend % (TFTPUtils.MAX_BLOCK);
                    TFTPDataPacket sentData = new TFTPDataPacket(trrp.getAddress(), trrp.getPort(), blockNumber, data, 0, read );
                    transferTftp.bufferedSend(sentData);
                    // The list stays in send order, so index 0 is always the block whose ACK is
                    // expected.
                    winSizeBufferDataList.add(sentData);
                    tftpInfo.lastToSend++;
            }
            int expectBlockNumber = tftpInfo.curAckIndex % (TFTPUtils.MAX_BLOCK);
            checkTFTPAckPacket(winSizeBufferDataList,expectBlockNumber);
        } while (tftpInfo.lastToSend <= tftpInfo.lastBlockOfFile);
    }

    public int getTimeout(){
        return  timeout;
    }
    /**
     * The configured seconds are scaled by tftpInfo.timeOut with integer division rounding up: for
     * 5, case 0 gives (5+3)/4 = 2000 ms, case 1 gives (5+1)/2 = 3000 ms, and other values give
     * 5000 ms. For 0, case 0 gives 0 ms, which as a socket timeout means wait without limit.
     */
    private void updateSocketTimeout(  ) throws SocketException {
        int tftpTimeOut = 0;
        // the configured timeout is scaled by the multiplier in tftpInfo.timeOut
        switch (tftpInfo.timeOut){
            case 1:
                tftpTimeOut = (getTimeout() + 1) / 2 * 1000;
                break;
            case 0:
                tftpTimeOut = (getTimeout() + 3) / 4 * 1000;
                break;
            default:
                tftpTimeOut = getTimeout() * 1000;
                break;
        }
        // setSoTimeout changes the already open socket; the default applies only to later opens.
        transferTftp.setDefaultTimeout(tftpTimeOut);
        transferTftp.setSoTimeout(tftpTimeOut);
    }

    /**
     * Builds the OACK from timeout, blksize and tsize, sends it, and waits for ACK 0 only when
     * expectBlockNumber is 0.
     */
    private void sendOptionOack(int tSize, InetAddress address, int port,int blksize,int timeout,int expectBlockNumber) throws IOException, TFTPPacketException {
        TFTPOption options = new TFTPOption();
        options.setTimeOut(timeout);
        options.setBlkSize(blksize);
        options.settSize(tSize);

        logger.info("option acknowledgement.");
        logger.info("timeout:" + timeout);
        logger.info("blksize:" + blksize);
        logger.info("tSize:" + tSize);
        OptionAck oack = new OptionAck(options);
        byte[] AcknowledgementData = oack.getAcknowledgementData();
        // The packet object is parsed from the acknowledgement data, then the datagram's payload
        // is replaced with oack.getBytes() before both are handed to sendTftpPacket together.
        DatagramPacket dategramPacket = new DatagramPacket(AcknowledgementData, AcknowledgementData.length, address, port);
        TFTPPacket tftpPacket = TFTPDataPacket.newTFTPPacket(dategramPacket);
        dategramPacket.setData(oack.getBytes());
        logger.info("Creating dategramPacket Packets.");
        logger.info("AcknowledgementData:" + AcknowledgementData.length);
        logger.info("InetAddress:" + address.getHostAddress());
        logger.info("expectBlockNumber:" + expectBlockNumber);
        logger.info("send OACK option information.");
        transferTftp.sendTftpPacket(tftpPacket, dategramPacket);
        // A write passes 1, so no wait happens here; the client's first DATA is taken up by
        // handleWrite's receive loop.
        if (expectBlockNumber == 0){
            checkTFTPAckPacket(transferTftp, tftpPacket, dategramPacket, expectBlockNumber);
        }
    }


    /**
     * Same wait as the window version, but a timeout or two mismatched ACKs resend the stored OACK
     * datagram instead of data blocks.
     */
    private void checkTFTPAckPacket(TFTP tftp,TFTPPacket tftpPacket,DatagramPacket dategramPacket,int expectBlockNumber) throws IOException {
        int receiveNumber = 0;
        int retransmits = 0;
        TFTPPacket tftpAckPacket = null;
        while(true){
            tftpAckPacket = null;
            try {
                tftpAckPacket = transferTftp.bufferedReceive();

            } catch (InterruptedIOException e) {
                logger.error(e.getMessage());

            } catch (SocketException e) {

                logger.error(e.getMessage());
            } catch (IOException e) {

                logger.error(e.getMessage());
            } catch (TFTPPacketException e) {
                logger.error(e.getMessage());
            }
            if (tftpAckPacket == null || !(tftpAckPacket instanceof TFTPAckPacket)) {
                if (tftpAckPacket != null && tftpAckPacket instanceof TFTPDataPacket) {
                    return;
                }
            }else {
                TFTPAckPacket ack = (TFTPAckPacket) tftpAckPacket;
                if (expectBlockNumber == ack.getBlockNumber()){
                    return;
                }else{
                    receiveNumber++;
                }
            }
            if (tftpAckPacket == null || receiveNumber > 1) {
                logger.info("checkTFTPAckPacket");
                transferTftp.sendTftpPacket(tftpPacket, dategramPacket);
                receiveNumber = 0;
                if (retransmits++ > TFTP_MAXRETRIES) {
                    throw new IOException(getClient(transferTftp) + " Maximum retransmit count exceeded");
                }
                logger.info("retransmits: " + retransmits);
            }
        }
    }

    /**
     * Receiver for an upload. lastBlock is the newest block written; every block received is
     * acknowledged, and on timeout the ACK of lastBlock is sent again.
     */
    private void handleWrite(TFTPWriteRequestPacket twrp) throws IOException, TFTPPacketException {
        int blksize = getBlkSize(twrp.getOptions().get("blksize"));
        int timeout = getTimeout(twrp.getOptions().get("timeout"));
        transferTftp.resetBuffersToSize(blksize);
        sendOptionOack(0,twrp.getAddress(), twrp.getPort(),blksize,timeout, 1);
        OutputStream output = null;
        try {
            int lastBlock = 0;
            String fileName = twrp.getFilename();
            try {
                // Passing true creates the missing parent directories. Any IOException here,
                // including a path outside the server directory, is answered with an UNDEFINED
                // error and ends the transfer.
                File temp = buildFile(serverDirectory, fileName, true);
                output = new BufferedOutputStream(new FileOutputStream(temp));
                if (twrp.getMode() == 0){
                    output = new FromNetASCIIOutputStream(output);
                }
            } catch (IOException e) {
                transferTftp.bufferedSend(new TFTPErrorPacket(twrp.getAddress(), twrp.getPort(),
                        TFTPErrorPacket.UNDEFINED, e.getMessage()));
                return;
            }
            while (true) {
                TFTPPacket dataTFTPPacket = null;
                int count = 0;
                // Only packets from the requesting client's address and port are accepted; others
                // get UNKNOWN_TID and are dropped.
                while (dataTFTPPacket == null || !dataTFTPPacket.getAddress().equals(twrp.getAddress())
                        || dataTFTPPacket.getPort() != twrp.getPort()) {

                    if (dataTFTPPacket != null) {
                        transferTftp.bufferedSend(new TFTPErrorPacket(dataTFTPPacket.getAddress(),
                                dataTFTPPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID,
                                "Data cannot be received"));
                    }

                    try {
                        dataTFTPPacket = transferTftp.bufferedReceive();
                    } catch (SocketTimeoutException e) {
                        // count is reset for each block because it is declared inside the outer
                        // loop; once the limit is reached the SocketTimeoutException leaves
                        // handleWrite and is caught in run.
                        if (count >= this.maxTimeoutRetries) {
                            throw e;
                        }

                        TFTPAckPacket lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), lastBlock);
                        transferTftp.bufferedSend(lastSentAck);
                        count++;
                    }
                }

                // A write request arriving again from the client is answered with ACK 0, not a
                // fresh OACK.
                if (dataTFTPPacket != null && dataTFTPPacket instanceof TFTPWriteRequestPacket){
                    TFTPAckPacket lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 0);
                    transferTftp.bufferedSend(lastSentAck);
                }
                else if (dataTFTPPacket != null && dataTFTPPacket instanceof TFTPDataPacket) {
                    int block = ((TFTPDataPacket) dataTFTPPacket).getBlockNumber();
                    byte[] data = ((TFTPDataPacket) dataTFTPPacket).getData();
                    int dataLength = ((TFTPDataPacket) dataTFTPPacket).getDataLength();
                    int dataOffset = ((TFTPDataPacket) dataTFTPPacket).getDataOffset();
                    // A block is written only if its number is above the last written one, or on
                    // the wrap from 65535 to 0. A duplicate such as block 3 after block 3 is
                    // re-acknowledged but not written again.
                    if (block > lastBlock ||
                            (lastBlock == 65535 && block == 0)) {
                        output.write(data, dataOffset, dataLength);
                        lastBlock = block;
                    }

                    TFTPAckPacket last = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), block);
                    transferTftp.bufferedSend(last);

                    // A block shorter than blksize, including an empty one, ends the upload. The
                    // file is closed, and for up to maxTimeoutRetries receives each packet from
                    // the client is answered with the final ACK again, stopping at the first
                    // timeout.
                    if (dataLength < blksize){
                       output.close();
                       for(int i = 0; i < maxTimeoutRetries; i++) {
                           try {
                               dataTFTPPacket = transferTftp.bufferedReceive();

                           }catch (SocketTimeoutException e) {

                               break;
                           }

                           // A packet from another host still uses up one of the receives.
                           if (dataTFTPPacket != null && (
                                   !dataTFTPPacket.getAddress().equals(twrp.getAddress()) ||
                                           dataTFTPPacket.getPort() != twrp.getPort())) {
                               transferTftp.bufferedSend(new TFTPErrorPacket(dataTFTPPacket.getAddress(),
                                       dataTFTPPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID,
                                       "Unexpected Host or Port"));
                               continue;
                           }
                           transferTftp.bufferedSend(last);
                       }
                      return;
                    }
                }else{
                    return;
                }
            }
        }
        finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Counts the converted bytes by reading the whole file once through the netascii conversion;
     * the file is then read again for sending.
     */
    private int getNetAsciiLength(File file) throws IOException {
        int length = 0;
        try (InputStream in = new ToNetASCIIInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (in.read() != -1) {
                length++;
            }
        }
        return length;
    }

    private File buildFile(File serverDirectory, String fileName, boolean isDirectory) throws IOException {
        File temp = new File(serverDirectory, fileName);
        File calFile = temp.getCanonicalFile();
        // a relative image has no parent directory: the working directory; links are followed as before
        File root = serverDirectory != null ? serverDirectory : new File("");
        // The check compares normalized absolute paths element by element. With directory dir,
        // "../x" normalizes outside it and is rejected, and a sibling such as dir2/x does not pass
        // as being inside dir.
        if (!temp.toPath().toAbsolutePath().normalize().startsWith(root.toPath().toAbsolutePath().normalize())) {
            throw new FileNotFoundException("File must be within the server directory.");
        }
        // isDirectory only controls whether the canonical file's parent directories are created;
        // the file itself is not created here.
        if(isDirectory)
            createDirectory(calFile.getParentFile());
        return calFile;
    }

    /**
     * Creates the directory recursively, ancestors first. It stops silently when there is no
     * parent or the parent exists but is not a directory, and throws when mkdir fails.
     */
    private void createDirectory(File file) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            if (!parentFile.exists()) {
                createDirectory(parentFile);
            }
            if (parentFile.isDirectory()) {
                if (file.isDirectory()) {
                    return;
                }
                if (!file.mkdir()) {
                    throw new IOException("Unable to create file, insufficient disk space, or no write permission.");
                }
            }
        }
    }
}
