package org.quanenix.tftp.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TFTPService implements Runnable {

    private Logger logger = LogManager.getLogger(TFTPService.class);

    /**
     * Shared instance; the constructor stays public, so other instances can still be created.
     */
    public static final TFTPService TFTPSERVICE = new TFTPService();

    /** cmd command for check server port. **/
    public static final String DEFAULT_TFTP_PORT_CMD = "cmd.exe /c netstat -aon|findstr :";//$NON-NLS-N$
    /**
     * The port number is appended to these commands before they are run.
     */
    public static final String DEFAULT_TFTP_PORT_LINUX_CMD = "bin/sh -c netstat -tunlp|grep :";//$NON-NLS-N$
    public static final String[] DEFAULT_TFTP_PORT_LINUX_CMD_LIST = new String[] { "/bin/sh", "-c",
            "netstat -tunlp|grep " };//$NON-NLS-N$

    public static final String PORT_LINUX_CMD = "netstat -tunlp|grep ";//$NON-NLS-N$
    public static final String DEFAULT_TFTP_STRING_PORT = ":69";//$NON-NLS-N$

    public enum ServerMode {
        GET_ONLY,
        PUT_ONLY,
        GET_AND_PUT
    }

    /**
     * Also serves as the lock for socketTimeout and for creating and shutting down transfers. Each
     * transfer receives this same set.
     */
    private HashSet<TFTPTransfer> transfers = new HashSet<TFTPTransfer>();

    /**
     * volatile because shutdown writes the flag on the caller's thread while run reads it on the
     * server thread.
     */
    private volatile boolean shutdownServer = false;

    private TFTP serverTftp;

    /**
     * Set the number of packets that the sender sends without wait for a ACK from the server
     */
    private static int winSizeBlockCount = 1;

    /**
     * the number that the client sends request when no response from server
     */
    private static int settingRetransmit = 5;

    /**
     * the delay time that the client sends request again
     */
    private static int tftpTimeout = 3;

    /**
     * if the winSize option is used
     */
    private static boolean winSizeOpen = false;

    /**
     * ignore unknow ACK form other client which has been time out
     */
    private static boolean settingIgnoreBlockAck = true;
    private static boolean isUsb2EtherNet = false;

    public static boolean isUsb2EtherNet() {
        return isUsb2EtherNet;
    }

    public static void setUsb2EtherNet(boolean isUsb2EtherNet) {
        TFTPService.isUsb2EtherNet = isUsb2EtherNet;
    }

    private File serverDirectory;

    /**
     * @return the path directory which server is monitoring.
     */
    public File getServerDirectory() {
        return serverDirectory;
    }

    /**
     * @return the winSizeBlockCount
     */
    public static int getWinSizeBlockCount() {
        return winSizeBlockCount;
    }

    /**
     * @param winSizeBlockCount
     *            the winSizeBlockCount to set
     */
    public static void setWinSizeBlockCount(int winSizeBlockCount) {
        TFTPService.winSizeBlockCount = winSizeBlockCount;
    }

    /**
     * @return the settingRetransmit
     */
    public static int getSettingRetransmit() {
        return settingRetransmit;
    }

    /**
     * the retransmit
     * 
     * @param settingRetransmit
     *            the settingRetransmit to set
     */
    public static void setSettingRetransmit(int settingRetransmit) {
        TFTPService.settingRetransmit = settingRetransmit;
    }

    /**
     * @return the winSizeOpen
     */
    public static boolean isWinSizeOpen() {
        return winSizeOpen;
    }

    /**
     * @param winSizeOpen
     *            the winSizeOpen to set
     */
    public static void setWinSizeOpen(boolean winSizeOpen) {
        TFTPService.winSizeOpen = winSizeOpen;
    }

    /**
     * @return the settingIgnoreBlockAck
     */
    public static boolean isSettingIgnoreBlockAck() {
        return settingIgnoreBlockAck;
    }

    /**
     * @param settingIgnoreBlockAck
     *            the settingIgnoreBlockAck to set
     */
    public static void setSettingIgnoreBlockAck(boolean settingIgnoreBlockAck) {
        TFTPService.settingIgnoreBlockAck = settingIgnoreBlockAck;
    }

    /**
     * @return the tftpTimeout
     */
    public static int getTftpTimeout() {
        return tftpTimeout;
    }

    /**
     * @param tftpTimeout
     *            the tftpTimeout to set
     */
    public static void setTftpTimeout(int tftpTimeout) {
        TFTPService.tftpTimeout = tftpTimeout;
    }

    /**
     * Set the path that the server need to monitor.
     * 
     * @param serverDirectory
     */
    public void setServerDirectory(File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    private boolean start = false;

    public boolean isStart() {
        return start;
    }

    /**
     * Passed unchanged to every transfer.
     */
    private int maxTimeoutRetries = 3;

    /** for restore the original timeout of socket. **/
    private int socketTimeout;

    private Thread serverThread;

    /**
     * 
     * @param serverDirectory
     *            File object which contains the path directory to monitor.
     * @param ipAddress
     *            ip address.
     * @param port
     *            /tftp server port.
     * @return true-tftp server has been started, false-tftp server has not
     *         started.
     * @throws SocketException
     */
    public boolean start(File serverDirectory, InetAddress ipAddress, int port) throws SocketException {
        this.serverDirectory = serverDirectory;

        synchronized (transfers) {

            // Keeps the library default timeout for the transfers, because the server socket
            // itself is switched to 0 below.
            socketTimeout = serverTftp.getDefaultTimeout();

        }
        try {
            // A bind failure is caught and reported as false, and start stays false.
            serverTftp.open(port, ipAddress);
            // 0 means no timeout, so receive in run blocks until a packet arrives or the socket is
            // closed.
            serverTftp.setSoTimeout(0);
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
        serverThread = new Thread(this, "Tftp Server");
        // Daemon, so the server thread does not keep the JVM alive.
        serverThread.setDaemon(true);

        serverThread.start();
        start = true;

        return true;
    }

    /**
     * 
     * @param serverDirectory
     *            File object which contains the path directory to monitor.
     * @param ipAddress
     *            ip address.
     * @param cmd
     *            command for checking if has been used by server.
     * @param port
     * @return true-tftp server has been started, false-tftp server has not
     *         started.
     * @throws SocketException
     */
    public boolean start(File serverDirectory, InetAddress ipAddress, String cmd, int port) throws SocketException {
        // The port is checked first; if it is reported as used, nothing is opened.
        if (!checkPort(cmd, port)) {
            return false;
        }
        return start(serverDirectory, ipAddress, port);
    }

    /**
     * used to determine if a port is still free for the server.
     * 
     * @param cmd
     *            the command for checking the port.
     * @param port
     *            the port need to check.
     * @return true-port has not been used, false-port has been used.
     * @throws SocketException
     */
    public boolean checkPort(String cmd, int port) throws SocketException {
        boolean isUsed = false;

        // Only an exact match selects the Windows command. Any other cmd takes the shell branch,
        // and its text is not used.
        if (cmd.equals(DEFAULT_TFTP_PORT_CMD)) {
            isUsed = isPortUsing(DEFAULT_TFTP_PORT_CMD + port, port);
        } else {
            // The third element is overwritten on every call, so the shared array always holds the
            // last port checked.
            DEFAULT_TFTP_PORT_LINUX_CMD_LIST[2] = PORT_LINUX_CMD + port;
            isUsed = isPortUsing(DEFAULT_TFTP_PORT_LINUX_CMD_LIST, port);
        }

        if (isUsed) {
            return false;
        }
        return true;
    }

    /**
     * @param br
     *            buffer reader which reads data from runtime.exec method.
     * @param port
     *            the port need to check.
     * @return true-port has been used, false-port has not been used.
     * @throws IOException
     */
    private boolean checkUsingPort(BufferedReader br, int port) throws IOException {
        String str = null;
        while (null != (str = br.readLine())) {
            String[] resultList = (str.split(" "));//$NON-NLS-1$
            for (String string : resultList) {
                // The colon keeps other ports from matching, e.g. port 69 does not match ":1069".
                // Runs of spaces split into empty tokens, which never match.
                if (string != null && string.trim().endsWith(":" + port + "")) {// NON-NLS-1//$NON-NLS-1$ //$NON-NLS-2$
                    logger.info("port :" + string);//$NON-NLS-N$
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * used to determine if a port has already been used by a server.
     * 
     * @param cmdList
     *            the command for checking the port.
     * @param port
     *            the port need to check.
     * @return true-port has been used, false-port has not been used.
     */
    public boolean isPortUsing(String[] cmdList, int port) {

        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // /bin/sh -c receives the whole pipeline as one argument, so the shell handles the
            // pipe.
            process = Runtime.getRuntime().exec(cmdList);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (checkUsingPort(bufferedReader, port)) {
                return true;
            }
        } catch (IOException e) {
            // If the command cannot run, the port is reported as free.
            return false;
        } finally {
            // Runs on every exit, including the early return true, so the reader is closed and the
            // netstat process does not linger.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
            if (process != null) {
                process.destroy();
                process = null;

            }
        }

        return false;
    }

    /**
     * used to determine if a port has already been used by a server.
     * 
     * @param cmd
     *            the command for checking the port.
     * @param port
     *            the port need to check.
     * @return true-port has been used, false-port has not been used.
     */
    public boolean isPortUsing(String cmd, int port) {

        BufferedReader bufferedReader = null;
        Process process = null;
        try {

            // exec(String) splits on whitespace without a shell; the pipe is handled by cmd.exe
            // /c.
            process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = null;
            while (null != (str = bufferedReader.readLine())) {
                String[] resultList = (str.split(" "));//$NON-NLS-1$
                for (String string : resultList) {
                    if (string != null && string.trim().endsWith(port + "")) {// NON-NLS-1//$NON-NLS-1$
                        logger.info("port :" + string);//$NON-NLS-N$
                        System.out.println("port :str");//$NON-NLS-N$
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // If the command cannot run, the port is reported as free.
            return false;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
            if (process != null) {
                process.destroy();
                process = null;

            }
        }

        return false;
    }

    /**
     * stop the server.
     */
    public void stop() {
        // shutdown blocks until the server thread has ended; start is cleared only after that.
        shutdown();
        start = false;
    }

    public TFTPService() {
        serverTftp = new TFTP();
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
    }

    @Override
    public void run() {
        try {
            while (!shutdownServer) {
                // each received request is handled by its own transfer thread
                try {
                    // Blocks indefinitely because of setSoTimeout(0). Closing the socket in
                    // shutdown makes this throw, which ends the wait.
                    TFTPPacket tftpPacket = serverTftp.receive();
                    synchronized (transfers) {
                        // Each request gets its own transfer and thread, so a slow client does not
                        // hold up receive.
                        TFTPTransfer tt = new TFTPTransfer(tftpPacket, socketTimeout, maxTimeoutRetries,
                                serverDirectory, transfers);
                        logger.info("TFTPTransfer run");//$NON-NLS-N$
                        logger.info("socketTimeout: " + socketTimeout);//$NON-NLS-N$
                        logger.info("MaxTimeoutRetries: " + maxTimeoutRetries);//$NON-NLS-N$
                        logger.info("ServerDirectory: " + serverDirectory);//$NON-NLS-N$
                        transfers.add(tt);
                        Thread thread = new Thread(tt);
                        thread.setDaemon(true);
                        thread.start();
                        logger.info("TFTPTransfer Thread start.");//$NON-NLS-N$
                    }
                } catch (IOException e) {
                    // Stays silent when shutdown caused the exception. Otherwise the error is
                    // logged and the loop keeps receiving.
                    if (!shutdownServer) {
                        logger.error("Unexpected Error in TFTP Server - Server shut down! + " + e.getMessage());//$NON-NLS-N$
                    }
                }
            }
        } catch (TFTPPacketException e) {
            if (!shutdownServer) {
                logger.error("Unexpected Error in TFTP Server - Server shut down! + " + e);//$NON-NLS-N$
            }
        } finally {
            // Runs on every exit so the socket is closed and the flag shows the loop has ended.
            shutdownServer = true;
            if (serverTftp != null && serverTftp.isOpen()) {
                serverTftp.close();
            }
            logger.info("serverTftp: close.");//$NON-NLS-N$

        }
    }

    /**
     * Must not be called on the server thread, since join would then wait for that same thread.
     */
    public void shutdown() {
        logger.info("tftp execute server stop.");//$NON-NLS-N$
        // Set before the socket is closed, so run treats the resulting exception as a shutdown
        // rather than an error.
        shutdownServer = true;

        synchronized (transfers) {
            // Each transfer is stopped under the same lock that run takes when adding one.
            for (TFTPTransfer transfer : transfers) {
                transfer.shutdown();
            }
        }
        try {
            // Closing the socket is what unblocks receive in run.
            serverTftp.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            if (serverThread != null) {
                // Waits for run's finally block, so the socket is closed when shutdown returns.
                serverThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reset so that a later start runs the receive loop again instead of leaving at once.
        shutdownServer = false;
        logger.info("tftp server stop.");//$NON-NLS-N$
    }

}
