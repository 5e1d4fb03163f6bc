/*
 * Fixed serial settings: 115200 rate, 8 data bits, 1 stop bit, no parity or flow control.
 */
package com.quanenix.burn;

import org.eclipse.swt.SWT;

public interface Constants {
    final int RATE = 115200;
    final int DATABITS = 8;
    final int STOPBITS = 1;
    final int PARITY = SWT.NONE;
    final int FLOWCONTROL = SWT.NONE;
    final int TIMEOUT = 2000;
}
