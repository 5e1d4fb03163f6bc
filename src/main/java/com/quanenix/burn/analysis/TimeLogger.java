/*
 * Times consecutive named parts. Calls must alternate logStart, logEnd: each pair records one line
 * with the part's size and elapsed milliseconds and adds both to the totals. exportLog renders the
 * totals and the part lines between separator rules.
 */
package com.quanenix.burn.analysis;

import java.util.ArrayList;

/**
 * Time Logger
 *
 */
public class TimeLogger {

    private ArrayList<String> partLogs = new ArrayList<>();

    /**
     * Zero means no part is open; logStart is ignored while a part is open and logEnd while none
     * is.
     */
    private long logStartTime;
    private long logTotalTime;
    private long logSizePart;
    private long logSizeTotal;
    private String currentPartTitle;

    public void logStart(String partTitle, long size) {
        if (logStartTime != 0) {
            return;
        }
        logStartTime = System.currentTimeMillis();
        currentPartTitle = partTitle;
        logSizePart = size;
        // Size is added at start, so a part that is never ended counts in the total size but not
        // in the total time.
        logSizeTotal += size;
    }

    public void logEnd() {
        if (logStartTime == 0) {
            return;
        }
        long logTime = System.currentTimeMillis() - logStartTime;
        logTotalTime += logTime;
        logStartTime = 0;
        // For example "kernel (Size = 4096) : 350 ms".
        partLogs.add(currentPartTitle + " (Size = " + logSizePart + ") : " + logTime + " ms");
    }

    public String exportLog(String title) {
        StringBuilder builder = new StringBuilder();
        builder.append("================================================================================\n");
        builder.append(title);
        builder.append(" ---- Total Size: ");
        builder.append(logSizeTotal);
        builder.append(" ---- Total Time: ");
        builder.append(logTotalTime);
        builder.append(" ms");
        builder.append("\n\n");
        for (String partLog : partLogs) {
            builder.append(partLog);
            builder.append("\n");
        }
        builder.append("\n");
        builder.append("================================================================================\n");

        return builder.toString();
    }

}
