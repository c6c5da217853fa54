package com.android.volley.toolbox;

/**
 * Holds the given array reference itself; the constructor makes no copy.
 */
public class ByteArrayWrapper {
	
	public final byte[] data;	

	public ByteArrayWrapper(byte[] data) {
		this.data = data;
	}

}
