/*
 * Builds a static key-to-string map from a serialized HashMap with XOR-encoded values and serves
 * lookups from it. The constructor fills the map once, so lookup needs an instance created first.
 */
package ch.dorlevan.nxdroid.core.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ch.dorlevan.util.Strings;

public final class StringTable {
	private static final byte[] keySeed = {};
	private static HashMap<String, String> entries = null;
	private static final byte[] encodedEntries = {};
	
	public StringTable() {
		if(entries == null) { // lazy init
			entries = parseEntries(encodedEntries);
		}
	}
	
	/**
	 * Returns null for a key that is not in the table.
	 */
	public static String lookup(String key) {
		return entries.get(key);
	}
	
	private static String decryptValue(String entry, byte[] keyBytes, int[] xorCounter) {
		byte[] cipherData = entry.getBytes();
		byte[] decodedBytes = new byte[256];
		int i = 0;
		for(; i < cipherData.length; ++i) {
			// The key repeats cyclically, offset by the shared counter, so each value continues
			// the key stream where the last one stopped.
			int k = keyBytes[(i + xorCounter[0]) % keyBytes.length];
			decodedBytes[i] = (byte)(k ^ (int)cipherData[i]);
		}
		// Moves the shared offset past this value's bytes for the next call.
		xorCounter[0] += i;
		// Clamp the size of the array
		byte[] compactDecodedBytes = new byte[i];
		for(int j=0; j < i; ++j) {
			compactDecodedBytes[j] = decodedBytes[j];
		}
		return new String(compactDecodedBytes);
	}
	
	private static HashMap<String, String> parseEntries(byte[] encodedEntries) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(encodedEntries);
			HashMap<String,String> hashed = (HashMap<String,String>)(new ObjectInputStream(bais)).readObject();
			// Build xor key seed
			String ks = new String(keySeed);
			// Concatenates the seed, its lower-case form, its upper-case form, then the seed
			// again.
			String keySeedString = Strings.join("", ks, ks.toLowerCase(), ks.toUpperCase(), ks);
			byte[] xorKeyBytes = keySeedString.getBytes();
			int[] xorBytesConredCounter = {};
			List<String> keys = new ArrayList<String>(hashed.keySet());
			// Sorted order matters: each value's key offset depends on the lengths of all values
			// decoded before it.
			Collections.sort(keys);
			for(String key : keys) {
				String clearText = decryptValue(hashed.get(key), xorKeyBytes, xorBytesConredCounter); // Decrypt using key stream
				map.put(key, clearText);
			}
		} catch (Exception e) {
		}
		return map;
	}
}
