package com.dravevel.v8.mobile;

/**
 * Told of each scan; called from the reader's threads.
 */
public interface ScanListener {
    /**
     * The reader's trigger started a scan.
     */
    void begin();

    /**
     * The chip found, or null when there was none.
     */
    void scanned(Transponder trp);
}
