/*
 * Holds one scan: a chip type code, the chip id, the time the object was created, the position
 * with its accuracy, and a place name that is filled in later. One constructor takes the type and
 * id directly, and the other parses both from a fixed-width serial string. getTypeString and
 * toString turn the type code back into text for display. It is Serializable so ScanFragment can
 * pass it to MapsActivity as an Intent extra.
 */
package com.dravevel.v8.mobile;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Transponder implements Serializable
{
    /**
     * The chip type codes. An unrecognised name leaves the type at the int default 0, which
     * getTypeString shows as NONE.
     */
    public static final int HDX = 1;
    public static final int iHDX = 2;
    public static final int FDXA = 3;
    public static final int FDXB = 4;
    public static final int iFDXB = 5;
    public static final int EM4102 = 6;
    
    private int type;
    /**
     * The fields are package-private, and ScanFragment and ScanListModel read and write id and
     * place directly.
     */
    String id;
    private Date date;
    double latitude;
    double longitude;
    double accuracy;
    String place;
    
    public Transponder(int type, String id, double latitude, double longitude, double accuracy)
    {
        this.type = type;
        this.id = id;
        // The date is the moment this object is constructed.
        this.date = new Date();
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.place = null; // later resolve and store place name for this transponder
    }

    public Transponder(String serial, double latitude, double longitude, double accuracy)
    {
        // The serial must be at least 25 characters long, or substring throws
        // StringIndexOutOfBoundsException. Character 0 is skipped, characters 1 to 8 hold the
        // padded type name, and characters 9 to 24 hold the 16-character id. For example, FDXB
        // followed by four spaces trims to FDXB, giving type 4.
        String typename = serial.substring(1, 9).trim();
        // There is no default case, so an unknown name leaves type at 0.
        switch (typename)
        {
            case "HDX": type = Transponder.HDX; break;
            case "iHDX": type = Transponder.iHDX; break;
            case "FDXA": type = Transponder.FDXA; break;
            case "FDXB": type = Transponder.FDXB; break;
            case "iFDXB": type = Transponder.iFDXB; break;
            case "EM4102": type = Transponder.EM4102; break;
        }
        // The id is not trimmed, so any padding within those 16 characters is kept.
        this.id = serial.substring(9, 25);
        
        System.out.println("TYPE: " + typename);
        System.out.println("ID: " + id);

        this.date = new Date();
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.place = null; // later resolve and store place name for this transponder
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public String getTypeString()
    {
        String typestring = "NONE";
        switch (this.type)
        {
            case Transponder.HDX: typestring = "HDX"; break;
            case Transponder.iHDX: typestring = "iHDX"; break;
            case Transponder.FDXA: typestring = "FDXA"; break;
            case Transponder.FDXB: typestring = "FDXB"; break;
            case Transponder.iFDXB: typestring = "iFDXB"; break;
            case Transponder.EM4102: typestring = "EM4102"; break;
        }
        return typestring;
    }
    
    public String getDateString()
    {
        // Formatted in the default locale's date and time style, so the text varies by device
        // settings.
        return DateFormat.getDateTimeInstance().format(date);
    }
    
    public String toString()
    {
        // Prints the type name, a colon and the id, for example FDXB: followed by the id, or NONE:
        // when the type is unknown.
        return String.format("%s: %s", getTypeString(), id);
    }
}
