package com.dravevel.v8.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The owner's contact kept in the chip's memory, read and written through the micro-application
 * loaded into the reader. The memory holds "Key:value" lines, zero padded to MEMORY_SIZE bytes.
 */
public class Contact {
    static final int MEMORY_SIZE = 64;

    /**
     * Commands: READ alone, WRITE followed by the whole memory. Every answer begins with a status
     * byte; READ's answer goes on with the memory when the status is STATUS_OK.
     */
    static final byte CMD_READ = 0x01;
    static final byte CMD_WRITE = 0x02;
    static final byte STATUS_OK = 0x00;

    private static final int TIMEOUT = 2000;

    public static byte[] encode(String phone, String email) {
        String text = "Tel:" + phone + "\nEmail:" + email + "\n";
        // longer text is cut at the memory size
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), MEMORY_SIZE);
    }

    /**
     * Returns true when the chip took the whole memory.
     */
    public static boolean write(IReader reader, byte[] buffer) {
        byte[] command = new byte[1 + MEMORY_SIZE];
        command[0] = CMD_WRITE;
        System.arraycopy(buffer, 0, command, 1, MEMORY_SIZE);
        try {
            reader.startApplicationCommand(command);
            byte[] status = reader.readApplicationResponse(1, TIMEOUT);
            return status != null && status[0] == STATUS_OK;
        } finally {
            reader.stopApplicationCommand();
        }
    }

    /**
     * Returns the entries with a value, or null when the chip could not be read.
     */
    public static Set<Map.Entry<String, String>> read(IReader reader) {
        byte[] memory;
        try {
            reader.startApplicationCommand(new byte[] {CMD_READ});
            byte[] status = reader.readApplicationResponse(1, TIMEOUT);
            if (status == null || status[0] != STATUS_OK) return null;
            memory = reader.readApplicationResponse(MEMORY_SIZE, TIMEOUT);
        } finally {
            reader.stopApplicationCommand();
        }
        if (memory == null) return null;

        Map<String, String> entries = new LinkedHashMap<>();
        for (String line : new String(memory, StandardCharsets.UTF_8).split("[\n\u0000]")) {
            int colon = line.indexOf(':');
            if (colon > 0 && colon < line.length() - 1) {
                entries.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        return entries.entrySet();
    }
}
