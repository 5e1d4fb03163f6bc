/*
 * Mutable pair of a total file length and an amount read, both set by the constructor and
 * changeable one at a time through setters.
 */
package com.quanenix.burn.model.struct;

/**
 * xmodel内规定的应该传输的大小
 *
 */
public class XmodelParameter {

    private long fileLen;
    private long readLength;

    public XmodelParameter(long fileLen, long readLength) {
        this.fileLen = fileLen;
        this.readLength = readLength;
    }

    public void setFileLen(long fileLen) {
        this.fileLen = fileLen;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }

    public long getFileLen() {
        return fileLen;
    }

    public long getReadLength() {
        return readLength;
    }
}
