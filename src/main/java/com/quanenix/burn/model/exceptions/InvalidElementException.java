/*
 * Checked exception that only carries a message, so callers must catch or declare it.
 */
package com.quanenix.burn.model.exceptions;

/**
 * 无效的元素
 */
public class InvalidElementException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidElementException(String message) {
        super(message);
    }
}
