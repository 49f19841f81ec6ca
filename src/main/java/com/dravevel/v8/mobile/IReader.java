package com.dravevel.v8.mobile;

/**
 * A connected microchip reader: scans, the keep-alive ping that also carries the reports of the
 * reader's own trigger, and the micro-application loaded into the reader.
 */
public interface IReader {
    void setListener(ScanListener listener);

    /**
     * The runnable is called when the connection is lost; MainActivity sets NONE there.
     */
    void startKeepAliveThread(Runnable onConnectionLost);

    boolean ping();

    /**
     * Loads the raw resource into the reader unless the application with this id and version is
     * already there.
     */
    void checkMicroApplication(int id, int ver, int resourceId);

    /**
     * Sends a command to the micro-application; the reader is left alone by the keep-alive ping
     * until stopApplicationCommand.
     */
    void startApplicationCommand(byte[] command);

    /**
     * Contact treats a null answer as a failed read or write.
     */
    byte[] readApplicationResponse(int len, int timeout);

    /**
     * Must follow every startApplicationCommand, even on failure; Contact calls it in finally.
     */
    void stopApplicationCommand();

    void scan();

    void close();
}
