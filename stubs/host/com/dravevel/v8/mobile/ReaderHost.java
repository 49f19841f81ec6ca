/*
 * Stand-in for a PH100 microchip reader, a device that can't be had here: it answers an RFCOMM
 * socket with the reader's protocol, from its own state (the chip in its field, the memory of each
 * chip, the loaded micro-application). Its public calls act on the reader as a person would.
 */
package com.dravevel.v8.mobile;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import static org.robolectric.Shadows.shadowOf;

public class ReaderHost {
    /** The readers within reach of discovery. */
    public static final Vector<ReaderHost> sReaders = new Vector<>();

    private static final byte STATUS_FAILED = 0x01;

    final String name;
    final String address;
    final short rssi;

    private int chipType = 0;
    private int chipCountry;
    private long chipCode;
    private final Map<String, byte[]> memories = new HashMap<>();
    private boolean trigger = false;
    private boolean refusingWrites = false;
    private byte[] header = null;
    private int loadedId = -1;
    private int loadedVersion = -1;
    private volatile BluetoothSocket socket = null;

    public ReaderHost(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = (short) rssi;
        sReaders.add(this);
    }

    public synchronized void putChip(int type, int country, long code) {
        chipType = type;
        chipCountry = country;
        chipCode = code;
    }

    public synchronized void removeChip() {
        chipType = 0;
    }

    /** The next answer to a ping or a scan begins with the report of a scan. */
    public synchronized void pressTrigger() {
        trigger = true;
    }

    /** The chips' memory refuses every write while set. */
    public synchronized void refuseWrites(boolean refusing) {
        refusingWrites = refusing;
    }

    /** The link is lost: the app's socket stops answering while it still says it is connected. */
    public void drop() throws IOException {
        BluetoothSocket lost = socket;
        socket = null;
        if (lost != null) shadowOf(lost).getInputStreamFeeder().close();
    }

    /** Answers the socket on a thread of its own from its connection until it is closed. */
    void answer(final BluetoothSocket connecting) {
        socket = connecting;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!connecting.isConnected()) Thread.sleep(10);
                    InputStream in = shadowOf(connecting).getOutputStreamSink();
                    OutputStream out = shadowOf(connecting).getInputStreamFeeder();
                    while (true) {
                        byte[] frame = readFrame(connecting, in);
                        byte[] answer = answer(frame);
                        send(connecting, out, answer);
                    }
                } catch (IOException | InterruptedException e) {
                    // closed or dropped
                }
            }
        }, "PH100 " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized byte[] answer(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean scan = frame.length == 2 && frame[0] == 0x08 && frame[1] == 0x0F;
        // the report of a trigger pressed since the last ping or scan comes first
        if (trigger && (frame.length == 0 || scan)) {
            trigger = false;
            out.writeBytes(ascii("UV8,SB"));
            if (chipType != 0) out.writeBytes(ascii(record()));
            out.writeBytes(ascii("UV8,SE"));
        }
        if (frame.length == 0) {
            out.write(0x80);
        } else if (scan) {
            if (chipType != 0) {
                out.write(0x88);
                out.write(chipType);
                out.write(chipCountry >> 8);
                out.write(chipCountry);
                for (int i = 0; i < 5; ++i) out.write((int) (chipCode >> (8 * i)));
            } else {
                out.write(0x89);
            }
        } else if (frame[0] == 4) {
            if (loadedId < 0) {
                out.write(0x7F);
            } else {
                out.write(0x84);
                out.write(loadedId);
                out.write(loadedVersion);
            }
        } else if (frame[0] == 0) {
            header = Arrays.copyOfRange(frame, 1, frame.length);
            out.write(0x81);
        } else if (frame[0] == 1) {
            out.write(0x82);
        } else if (frame[0] == 2) {
            loadedId = header[0] & 0xFF;
            loadedVersion = header[1] & 0xFF;
            out.write(0x83);
        } else if (frame[0] == 3) {
            out.writeBytes(applicationAnswer(Arrays.copyOfRange(frame, 1, frame.length)));
        }
        return out.toByteArray();
    }

    /** The micro-application: the memory of the chip in the field, in Contact's format. */
    private byte[] applicationAnswer(byte[] command) {
        if (loadedId < 0 || chipType == 0 || command.length == 0) return new byte[] {STATUS_FAILED};
        String id = chipId();
        if (command[0] == Contact.CMD_READ) {
            byte[] memory = memories.containsKey(id) ? memories.get(id) : new byte[Contact.MEMORY_SIZE];
            byte[] answer = new byte[1 + Contact.MEMORY_SIZE];
            answer[0] = Contact.STATUS_OK;
            System.arraycopy(memory, 0, answer, 1, Contact.MEMORY_SIZE);
            return answer;
        }
        if (command[0] == Contact.CMD_WRITE && command.length == 1 + Contact.MEMORY_SIZE && !refusingWrites) {
            memories.put(id, Arrays.copyOfRange(command, 1, command.length));
            return new byte[] {Contact.STATUS_OK};
        }
        return new byte[] {STATUS_FAILED};
    }

    private String chipId() {
        return String.format("%03d %012d", chipCountry, chipCode);
    }

    /** The 31 characters of a trigger report: a space, the type in 8, the id in 16, 6 spaces. */
    private String record() {
        String type = new Transponder(chipType, "", 0, 0, 0).getTypeString();
        return String.format(" %-8s%s      ", type, chipId());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A frame's content: 0xFE 0x00, the bytes with 0xFE doubled, 0xFE 0x01. */
    private byte[] readFrame(BluetoothSocket connection, InputStream in) throws IOException, InterruptedException {
        while (next(connection, in) != 0xFE || next(connection, in) != 0x00) {
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (true) {
            int b = next(connection, in);
            if (b == 0xFE && next(connection, in) == 0x01) return frame.toByteArray();
            frame.write(b);
        }
    }

    /**
     * The pipe says "Write end dead" or "Pipe broken" once the app's thread that wrote last has
     * ended; the next command comes from another thread, so the read is tried again.
     */
    private int next(BluetoothSocket connection, InputStream in) throws IOException, InterruptedException {
        while (true) {
            if (socket != connection || !connection.isConnected()) throw new EOFException();
            try {
                int b = in.read();
                if (b < 0) throw new EOFException();
                return b;
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * An answer of more than one byte arrives in two pieces, as over the radio link. "Read end
     * dead" likewise means the app's thread that read last has ended.
     */
    private void send(BluetoothSocket connection, OutputStream out, byte[] answer) throws IOException, InterruptedException {
        int sent = 0;
        while (sent < answer.length) {
            if (socket != connection || !connection.isConnected()) throw new EOFException();
            int piece = sent == 0 && answer.length > 1 ? answer.length / 2 : answer.length - sent;
            try {
                out.write(answer, sent, piece);
                out.flush();
                sent += piece;
                if (sent < answer.length) Thread.sleep(10);
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
    }
}
