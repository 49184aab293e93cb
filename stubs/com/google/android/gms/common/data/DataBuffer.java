/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): the entries a
 * load returned, iterable until closed.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T> {

	private final List<T> mEntries;

	public DataBuffer(List<T> entries) {
		mEntries = new ArrayList<T>(entries);
	}

	@Override
	public Iterator<T> iterator() {
		return mEntries.iterator();
	}

	public void close() {
		mEntries.clear();
	}
}
