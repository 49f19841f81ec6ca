/*
 * Value holder for one discovered device's name, address and signal strength, set once by the
 * package-private constructor.
 */
package com.dravevel.v8.mobile;

/**
 * A reader found by Bluetooth discovery.
 */
public class Candidate {
    private String name;
    private String address;
    /**
     * Short.MIN_VALUE when the discovery broadcast lacks an RSSI extra.
     */
    private short signalStrength;

    Candidate(String name, String address, short signalStrength) {
        this.name = name;
        this.address = address;
        this.signalStrength = signalStrength;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public short getSignalStrength() {
        return signalStrength;
    }
}
