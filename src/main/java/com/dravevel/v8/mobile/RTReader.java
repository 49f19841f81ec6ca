/*
 * Talks to a reader over a Bluetooth socket using framed commands: each command is wrapped in
 * start and end tokens, and the reader answers with a status byte. Every exchange synchronizes on
 * mSocket, so the keep-alive pings, scans on their own threads, micro application loading and
 * application commands never interleave on the stream. The ping also serves as a poll: when the
 * reader answers with a text report instead of the acknowledgement, ping() parses it into a
 * Transponder and hands it to the listener. startApplicationCommand sets locked so that pings pass
 * without touching the stream, readApplicationResponse reads the reply, and stopApplicationCommand
 * clears the lock.
 */
package com.dravevel.v8.mobile;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTReader implements IReader, Runnable {
    /**
     * Connection states that getStatusString turns into UI text.
     */
    public static enum Status {
        NONE,
        CONNECTING,
        CONNECTED
    }


    /**
     * -2 is the byte 0xFE, which starts each token. sendEscapedBytes doubles 0xFE inside data, so
     * a payload byte is never taken for a token.
     */
    private static final byte[] TOKEN_START = {-2, 0};
    private static final byte[] TOKEN_END = {-2, 1};

    /**
     * The ping is an empty frame; the scan frame carries two payload bytes between the tokens.
     */
    private static final byte[] C2R_PING = {-2, 0, -2, 1};
    private static final byte[] C2R_SCAN_TRANSPONDER = {-2, 0, 0x08, 0x0F, -2, 1};

    ScanListener mListener;
    BluetoothSocket mSocket;

    Runnable onConnectionLost;
    String name;
    Status status;
    String address;
    /**
     * While set, ping() returns true without any I/O, so a running application command is neither
     * disturbed nor taken for a lost link.
     */
    boolean locked = false;

    /**
     * Static progress dialog shared by the two UI-thread runnables of checkMicroApplication, which
     * show it and then dismiss it.
     */
    static ProgressDialog dlg = null;

    @Override
    public void setListener(ScanListener listener) {
        mListener = listener;
    }

    @Override
    public void startKeepAliveThread(Runnable onConnectionLost) {
        // onConnectionLost is stored before the thread starts because run() calls it from that
        // thread.
        this.onConnectionLost = onConnectionLost;
        new Thread(this).start();
    }

    /**
     * Pings about once a second until a ping fails. It then calls onConnectionLost only if the
     * socket still reports connected, and exits. An interrupted sleep is printed and the loop goes
     * on.
     */
    @Override
    public void run() {
        while(true) {
            boolean success = ping();
            if (!success) {
                System.out.println("Connection lost !");
                if (mSocket.isConnected()) onConnectionLost.run();
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getStatusString() {
        String s;
        switch (status) {
            case NONE:
                s = "Click to connect";
                break;
            case CONNECTING:
                s = "Connecting ...";
                break;
            case CONNECTED:
                s = "Connected";
                break;
            default:
                s = "Error";
                break;
        }
        return s;
    }


    @Override
    public boolean ping() {
        Transponder trp = null;

        synchronized (mSocket) {
            // an application command is in progress, the reader must not be disturbed
            if (locked) return true;

            try {
                OutputStream os = mSocket.getOutputStream();
                os.write(C2R_PING);
                os.flush();
            } catch (IOException ignore) {
                return false;
            }

            try {
                DataInputStream dis = new DataInputStream(mSocket.getInputStream());
                int answer = dis.readByte() & 0xFF;
                if (answer == 0x80) {
                    return true;
                }
                if (answer == 'U') {
                    boolean consume_se = false;
                    String message="U";
                    // The first six characters, 'U' plus five more, identify the report.
                    for(int i=0;i<5;++i) {
                        message += (char) (dis.readByte()&0xFF);
                    }
                    System.out.println("message: "+message);

                    // An SB report signals begin(), then two characters set how much follows. If
                    // the second is 'V', four more are read and the six characters are compared
                    // with "UV8,SE" below, which means no transponder. Otherwise 29 more are read,
                    // 31 characters in all. consume_se records that a six-character end report
                    // still follows.
                    if (message.equals("UV8,SB")) {
                        mListener.begin();
                        message="";
                        for(int i=0;i<2;++i) {
                            message += (char) (dis.readByte()&0xFF);
                        }
                        if (message.charAt(1) == 'V') {
                            System.out.println("reading 4 mores");
                            for(int i=0;i<4;++i) {
                                message += (char) (dis.readByte()&0xFF);
                            }
                        }
                        else {
                            System.out.println("reading 29 mores");
                            for(int i=0;i<29;++i) {
                                message += (char) (dis.readByte()&0xFF);
                            }
                        }
                        System.out.println("next: "+message);
                        consume_se = true;
                    }

                    if (message.equals("UV8,SE")) {
                        System.out.println("NO TRANSPONDER FOUND");
                        mListener.scanned(null);
                    } else {

                        System.out.println("TRANSPONDER FOUND");

                        // After an SB report the end report is read and discarded. A report that
                        // did not start with SB is read as "U" plus 30 more characters, 31 in all,
                        // the same length as in the SB case.
                        if (consume_se) {
                            String end="";
                            for(int i=0;i<6;++i) {
                                end += (char) (dis.readByte()&0xFF);
                            }
                            System.out.println("end: "+end);
                        }
                        else {
                            for(int i=0;i<25;++i) {
                                message += (char) (dis.readByte()&0xFF);
                            }
                        }

                        // Position stays 0, 0, 0 when no location is known.
                        double latitude=0,longitude=0,accuracy=0;


                        if (MainActivity.sLocation != null) {
                            latitude = MainActivity.sLocation.getLatitude();
                            longitude = MainActivity.sLocation.getLongitude();
                            accuracy = MainActivity.sLocation.getAccuracy();
                        }

                        trp = new Transponder(message, latitude, longitude, accuracy);
                    }
                } else {
                    System.out.format("bad ping answer: 0x%02x\n", answer&0xFF);
                    return true;
                }

                // Reached only after a report. One more byte is read as the ping's own reply, then
                // whatever is already buffered is drained so the next exchange starts with an
                // empty stream.
                int response = dis.readByte() & 0xFF;
                System.out.format("consumed ping response: 0x%02X\n", response & 0xFF);
                int avail = dis.available();
                for (int i = 0; i < avail; ++i) {
                    int value = dis.readByte() & 0xFF;
                    System.out.format("consumed: 0x%02X\n", value & 0xFF);
                }
            } catch (IOException ex) {
                System.out.println("Failed to write a command: " + ex.toString());
                return false;
            }
        }
        if (trp != null) mListener.scanned(trp);
        return true;
    }

    /**
     * Writes bytes from offset up to offset+len with escaping, so data 01 FE 02 is sent as 01 FE
     * FE 02. The caller adds the tokens and flushes.
     */
    private void sendEscapedBytes(OutputStream os, byte[] bytes, int offset, int len) throws IOException {
        for (int i = offset; i < offset + len; ++i) {
            // 0xFE marks tokens, so a data byte of 0xFE is sent twice
            if (bytes[i] == (byte) 0xFE)
                os.write(0xFE);
            os.write(bytes[i]);
        }
    }

    private void sendEscapedBytes(OutputStream os, byte[] bytes) throws IOException {
        sendEscapedBytes(os, bytes, 0, bytes.length);
    }


    /**
     * Allocates available() bytes and fills them with a single read. Returns null when reading
     * throws IOException.
     */
    public static byte[] readRawByteArray(Resources res, int resourceId) {
        byte[] raw;
        InputStream is = null;
        try {
            is = res.openRawResource(resourceId);
            raw = new byte[is.available()];
            is.read(raw);
            return raw;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void checkMicroApplication(int id, int ver, int resourceId) {
        synchronized (mSocket) {
            try {
                OutputStream os = mSocket.getOutputStream();
                DataInputStream dis = new DataInputStream(mSocket.getInputStream());

                os.write(TOKEN_START);
                os.write(4);
                os.write(TOKEN_END);
                os.flush();
                int answer = dis.readByte() & 0xff;
                System.out.format("get application ID command returned: 0x%02X\n", answer & 0xFF);
                if (answer == 0x7F) {
                    System.out.print("no application loaded ...\n");
                } else if (answer == 0x84) {
                    int loaded_id = dis.readByte() & 0xff;
                    int loaded_ver = dis.readByte() & 0xff;

                    //  check firmware version
                    if (loaded_id == id && loaded_ver == ver) return;
                } else {
                    System.out.print("error, get application ID command failed ...\n");
                }

                MainActivity.gActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg = new ProgressDialog(MainActivity.gActivity);
                        dlg.setTitle("PH100 firmware update");
                        dlg.setMessage("Please wait...");
                        dlg.setIndeterminate(true);
                        dlg.show();
                    }
                });

                byte[] bytes = readRawByteArray(MainActivity.gActivity.getResources(), resourceId);

                System.out.format("resource length: %d bytes\n", bytes.length);

                // the first 16 bytes are the header sent with the lock command, the rest goes in 80 byte slices
                os.write(TOKEN_START);
                os.write(0);
                sendEscapedBytes(os, bytes, 0, 16);
                os.write(TOKEN_END);
                os.flush();
                answer = dis.readByte() & 0xFF;
                if (answer != 0x81) {
                    System.out.print("error, lock command failed ...\n");
                } else {
                    long start = System.currentTimeMillis();
                    System.out.print("reader is locked, starting to send bytes ...\n");
                    // Whole slices only, by integer division. For example, a 1,616-byte resource
                    // gives (1616 - 16) / 80 = 20 slices.
                    int npackets = (bytes.length - 16) / 80;
                    for (int j = 0; j < npackets; ++j) {
                        os.write(TOKEN_START);
                        os.write(1);
                        sendEscapedBytes(os, bytes, 16 + j * 80, 80);
                        os.write(TOKEN_END);
                        os.flush();
                        answer = dis.readByte() & 0xFF;
                        if (answer != 0x82) {
                            System.out.print("error, load slice command failed ...\n");
                            break;
                        }
                    }
                    // The unlock command is sent even when a slice was refused.
                    long end = System.currentTimeMillis();
                    System.out.print("unlocking application ... ");
                    os.write(TOKEN_START);
                    os.write(2);
                    os.write(TOKEN_END);
                    os.flush();

                    answer = dis.readByte() & 0xFF;
                    if (answer != 0x83) {
                        System.out.print("error.\n");
                    } else {
                        System.out.print("success.\n");
                        long time = end - start;
                        System.out.print("Took " + time + " ms.\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainActivity.gActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dlg != null) {
                        dlg.dismiss();
                        dlg = null;
                    }
                }
            });
        }
    }


    @Override
    public void startApplicationCommand(byte[] command) {
        synchronized (mSocket) {
            try {
                System.out.println("sendApplicationCommand");
                locked = true;
                OutputStream os = mSocket.getOutputStream();
                os.write(TOKEN_START);
                os.write(3);
                sendEscapedBytes(os, command);
                os.write(TOKEN_END);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public byte[] readApplicationResponse(int len, int timeout) {
        synchronized (mSocket) {
            try {
                System.out.println("readApplicationResponse: " + len);
                DataInputStream dis = new DataInputStream(mSocket.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for(int i=0;i<len;++i) {
                    baos.write(dis.readByte()&0xff);
                }
                return baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void stopApplicationCommand() {
        locked = false;
    }

    @Override
    public void scan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Transponder trp = null;
                synchronized (mSocket) {
                    System.out.println("Sending scan command !");
                    try {
                        OutputStream os = mSocket.getOutputStream();
                        os.write(C2R_SCAN_TRANSPONDER);
                        os.flush();
                    } catch (IOException ex) {
                        System.out.println("Failed to write a command: " + ex.toString());
                        mListener.scanned(null);
                        return;
                    }

                    try {
                        DataInputStream dis = new DataInputStream(mSocket.getInputStream());
                        int answer = dis.readByte() & 0xFF;
                        System.out.println("scan command answer: " + Integer.toHexString(answer & 0xFF));
                        if (answer == 'U') {
                            String report = "U";
                            for (int i = 0; i < 5; ++i) {
                                int value = dis.readByte() & 0xFF;
                                System.out.format("scan command consumed: 0x%02X\n", value & 0xFF);
                                report += (char) value;
                            }
                            // A trigger report, framed as ping() reads it, came first: the rest of
                            // it is consumed, then the answer to the scan command is read.
                            while (report.startsWith("UV8,SB") ? !report.endsWith("UV8,SE") : !report.equals("UV8,SE") && report.length() < 31) {
                                report += (char) (dis.readByte() & 0xFF);
                            }
                            answer = dis.readByte() & 0xFF;
                        }
                        // 0x88 is followed by 8 bytes. Byte 0 is passed on as it is, and bytes 1–2
                        // form a big-endian country number clamped to 999; for example 03 84 gives
                        // 900. With bytes 3–7 as 01 00 00 00 00 the code is 1, formatted as "900
                        // 000000000001".
                        if (answer == 0x88) {
                            System.out.println("Transponder found");

                            byte[] id = new byte[8];
                            dis.readFully(id);
                            int country = ((id[1] & 0xff) << 8) + (id[2] & 0xff);
                            if (country > 999) country = 999;

                            // national code is stored little-endian in the last 5 bytes
                            long code = 0;
                            for (int i = 0; i < 5; i++) {
                                code = code << 8;
                                code = code + (id[7 - i] & 0xff);
                            }

                            double latitude=0,longitude=0,accuracy=0;
                            if (MainActivity.sLocation != null) {
                                latitude = MainActivity.sLocation.getLatitude();
                                longitude = MainActivity.sLocation.getLongitude();
                                accuracy = MainActivity.sLocation.getAccuracy();
                            }
                            trp = new Transponder(id[0], String.format("%03d %012d", country, code), latitude, longitude, accuracy);
                        }
                    } catch (IOException ex) {
                        System.out.println("Failed to write a command: " + ex.toString());
                    }
                }
                mListener.scanned(trp);
            }
        }).start();
    }

    /**
     * Errors while closing are ignored.
     */
    @Override
    public void close() {
        try {
            mSocket.close();
        } catch (Exception e) {
        }
    }
}
