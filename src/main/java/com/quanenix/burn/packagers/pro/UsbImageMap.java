/*
 * A plain data holder that describes one image file and where it goes on the device. It records
 * the file name and length, an offset, a start and end address, a flash type, a flash index and a
 * file system.
 */
package com.quanenix.burn.packagers.pro;

import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;

public class UsbImageMap
{
    String fileName;
    long fileLength;
    long offset;
    long startAddress;
    long endAddress;
    FlashType flashType;
    int flashIndex;
    FileSystem fileSystem;
    
    public UsbImageMap(){}
    
    /**
     * The int offset is widened to long. flashIndex always starts at 0 here, whatever the other
     * arguments are.
     */
    public UsbImageMap(String fName,long fLen,int ofs,long sAddr,long eAddr,FlashType fType,FileSystem fSystem){
        fileName = fName;
        fileLength = fLen;
        offset = ofs;
        startAddress = sAddr;
        endAddress = eAddr;
        flashType = fType;
        flashIndex = 0;
        fileSystem = fSystem;
    }
}
