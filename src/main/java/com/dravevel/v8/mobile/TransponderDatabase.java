/*
 * Keeps a name, address, city and picture per id string in a static map, persisted through Java
 * serialization to a private app file. Each getter and setter first calls load, then looks the
 * record up by id. Setters create an empty record when none exists, set one field, put it back and
 * call save to write the whole map.
 */
package com.dravevel.v8.mobile;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class TransponderDatabase {
	
	private static boolean loaded = false;
	/**
	 * Maps each id to its record; load may replace it with the map read from the file.
	 */
	private static HashMap<String,Record> mMap = new HashMap<String,Record>();
	
	/**
	 * Must stay Serializable, since save writes these records inside the map. Fields never set
	 * stay null.
	 */
	private static class Record implements Serializable {
		String name;
		String address;
		String city;
		byte[] picture;
	}
	
	/**
	 * Any failure, including a missing file, is swallowed, and mMap keeps its current contents.
	 */
	private static void load() {
		if (!loaded) {
			try (FileInputStream fis = MainActivity.gActivity.openFileInput("example.bin")) {
				if (fis != null) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					mMap = (HashMap<String,Record>)ois.readObject();
				}
			} catch(Exception e) {
			}
		}
	}
	
	public static void save() {
		// In private mode each call overwrites the file with the full map.
		try (FileOutputStream fos = MainActivity.gActivity.openFileOutput("example.bin", Context.MODE_PRIVATE)) {
			if (fos != null) {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mMap);
			}
		} catch(Exception e) {
		}
	}
	
	public static void setPicture(String id, byte[] picture) {
		load();
		Record r = mMap.get(id);
		if (r == null) {
			// The new record's other three fields stay null.
			r = new Record();
		}
		r.picture = picture;
		mMap.put(id,r);
		save();
	}

	public static void setName(String id, String name) {
		load();
		Record r = mMap.get(id);
		if (r == null) {
			r = new Record();
		}
		r.name = name;
		mMap.put(id,r);
		save();
	}
	

	public static String getName(String id) {
		load();
		Record r = mMap.get(id);
		// Returns "" only when no record exists. A record created by another setter returns null
		// here.
		return r != null ? r.name : "";
	}
	
	public static void setAddress(String id, String address) {
		load();
		Record r = mMap.get(id);
		if (r == null) {
			r = new Record();
		}
		r.address = address;
		mMap.put(id,r);
		save();
	}
	
	public static String getAddress(String id) {
		load();
		Record r = mMap.get(id);
		return r != null ? r.address : "";
	}
	
	public static void setCity(String id, String city) {
		load();
		Record r = mMap.get(id);
		if (r == null) {
			r = new Record();
		}
		r.city = city;
		mMap.put(id,r);
		save();
	}
	
	public static String getCity(String id) {
		load();
		Record r = mMap.get(id);
		return r != null ? r.city : "";
	}
	
	public static byte[] getPicture(String id) {
		load();
		Record r = mMap.get(id);
		// Returns null both for an unknown id and for a record whose picture was never set.
		return r != null ? r.picture : null;
	}
}
