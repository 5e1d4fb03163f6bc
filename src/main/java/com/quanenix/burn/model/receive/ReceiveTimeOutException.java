/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.quanenix.burn.model.receive;

/**
 * 读取超时
 */
public class ReceiveTimeOutException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReceiveTimeOutException(String message) {
        super(message);
    }
}
