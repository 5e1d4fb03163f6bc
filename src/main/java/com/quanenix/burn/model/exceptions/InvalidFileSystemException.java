/*
 * Checked exception holding only a message; any method throwing it must declare or catch it.
 */
package com.quanenix.burn.model.exceptions;

/**
 * 无效的文件
 */
public class InvalidFileSystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFileSystemException(String message) {
        super(message);
    }
}
