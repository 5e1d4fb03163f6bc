/*
 * Builds a fixed-size byte buffer for packaging. Each writer comes in two forms: one writes at an
 * internal cursor and advances it, the other writes at an absolute position and leaves the cursor
 * untouched. Multi-byte numbers are stored most significant byte first, and getData hands out a
 * copy of the buffer.
 */
package com.quanenix.burn.packagers;

/**
 * 打包时跟文件交互的数据(不可重复使用)
 */
public class PackageData {
    byte data[];
    /**
     * Next index the cursor writers fill; it starts at 0 and only grows, as no method moves it
     * back.
     */
    private int pointer = 0;


    public PackageData(int fileLen) {
        data = new byte[fileLen];
        pointer = 0;
    }

    /**
     * 在当前位置写一个字节
     */
    public void writeUByte(int value) {
        // A write that would run past the end is silently skipped: no bytes change and the cursor
        // stays put.
        if (pointer + 1 > data.length)
            return;
        data[pointer] = (byte) (value & 0xFF);
        pointer++;
    }

    /**
     * 写一个字节
     */
    public void writeUByte(int value, int position) {
        if (position + 1 > data.length)
            return;
        data[position] = (byte) (value & 0xFF);
    }

    /**
     * 写入4个字节
     */
    public void writeUint(long value) {
        if (pointer + 4 > data.length)
            return;
        // Example: 0x12345678 is stored as 12 34 56 78; bits above the low 32 of the long are
        // dropped.
        data[pointer] = (byte) ((value >> 24) & 0xFF);
        data[pointer + 1] = (byte) ((value >> 16) & 0xFF);
        data[pointer + 2] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 3] = (byte) ((value) & 0xFF);
        pointer += 4;
    }

    /**
     * 写一个Ulong
     */
    public void writeUlong(long value) {
        // Needing 8 bytes, a cursor at 4 in an 8-byte buffer fails this check (12 > 8) and nothing
        // is written.
        if (pointer + 8 > data.length)
            return;
        data[pointer] = (byte) ((value >> 56) & 0xFF);
        data[pointer + 1] = (byte) ((value >> 48) & 0xFF);
        data[pointer + 2] = (byte) ((value >> 40) & 0xFF);
        data[pointer + 3] = (byte) ((value >> 32) & 0xFF);
        data[pointer + 4] = (byte) ((value >> 24) & 0xFF);
        data[pointer + 5] = (byte) ((value >> 16) & 0xFF);
        data[pointer + 6] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 7] = (byte) ((value) & 0xFF);
        pointer += 8;
    }

    /**
     * 向指定位置写入4个字节
     */
    public void writeUint(long value, int position) {
        // Positional writers leave the cursor alone, so bytes written here can later be
        // overwritten by cursor writes, or overwrite them.
        if (position + 4 > data.length)
            return;
        data[position] = (byte) ((value >> 24) & 0xFF);
        data[position + 1] = (byte) ((value >> 16) & 0xFF);
        data[position + 2] = (byte) ((value >> 8) & 0xFF);
        data[position + 3] = (byte) ((value) & 0xFF);
    }

    /**
     * 向指定位置写ulong
     */
    public void writeUlong(long value, int position) {
        if (position + 8 > data.length)
            return;
        data[position] = (byte) ((value >> 56) & 0xFF);
        data[position + 1] = (byte) ((value >> 48) & 0xFF);
        data[position + 2] = (byte) ((value >> 40) & 0xFF);
        data[position + 3] = (byte) ((value >> 32) & 0xFF);
        data[position + 4] = (byte) ((value >> 24) & 0xFF);
        data[position + 5] = (byte) ((value >> 16) & 0xFF);
        data[position + 6] = (byte) ((value >> 8) & 0xFF);
        data[position + 7] = (byte) ((value) & 0xFF);
    }

    /**
     * 写入2个字节
     */
    public void writeUShort(int value) {
        if (pointer + 2 > data.length)
            return;
        // Only the low 16 bits of value are kept, high byte first.
        data[pointer] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 1] = (byte) ((value) & 0xFF);
        pointer += 2;
    }

    /**
     * 写入2个字节
     */
    public void writeUShort(int value, int position) {
        if (position + 2 > data.length)
            return;
        data[position] = (byte) ((value >> 8) & 0xFF);
        data[position + 1] = (byte) ((value) & 0xFF);
    }

    /**
     * 写入很多个字节
     */
    public void writeBytes(byte[] data) {
        // The parameter shadows the field: this.data is the buffer and data the source, copied
        // byte for byte.
        if (pointer + data.length > this.data.length)
            return;
        for (int i = 0; i < data.length; i++) {
            this.data[pointer + i] = data[i];
        }
        pointer += data.length;
    }

    /**
     * 向指定位置写入Bytes
     */
    public void writeBytes(byte[] data, int position) {
        if (position + data.length > this.data.length)
            return;
        for (int i = 0; i < data.length; i++) {
            this.data[position + i] = data[i];
        }
    }

    /**
     * 返回数据
     */
    public byte[] getData() {
        // Returns a copy, so later writes do not change arrays already handed out.
        return data.clone();
    }
}
