package org.quanenix.tftp.tool;

import java.util.HashMap;
import java.util.Map;

public class TftpInfo {

    public final static int TIMEOUT_3TIMES = 3;
    public final static int TIMEOUT_4TIMES = 4;

    public int curAckIndex; // tftpblock number of the first block buffert for sending 本次ACK序号索引
    public int lastToSend; // tftpblock sequence number of the last currently buffered block in sendBuffer 最近发送的数据块索引
    public int totalBytes; // total sending bytes 已传输总数
    public int lastBlockOfFile; // block number of the last block of the file 文件页数
    public int timeOut; // time out multiplier, 0="divide by 4",1="divide by 2",2="full"时间间隔倍数
    public int winSize;  // window size 窗口大小
    public int packetSize;  // size of data packets ”packetSize”
    public Map<Integer,Integer> bytesByCountMap = new HashMap<Integer,Integer>();
}
