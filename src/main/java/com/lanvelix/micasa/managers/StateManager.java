/*
 * Process-wide in-memory map that keeps values across object lifetimes, keyed by the owner's class
 * name, a dot and the key: class a.b.C with key pos uses a.b.C.pos. All instances of a class share
 * entries.
 */
package com.lanvelix.micasa.managers;

import java.util.HashMap;
import java.util.Map;

public class StateManager {
	private static StateManager mInstance;

	private Map<String, Object> mMap;
	
	private StateManager() {
		mMap = new HashMap<String, Object>();
	}

	public static StateManager getInstance() {
		if (mInstance == null) {
			mInstance = new StateManager();
		}
		return mInstance;
	}

	@SuppressWarnings("rawtypes")
	private String getKey(Class owner, String key) {
		return owner.getName() + "." + key;
	}

	private String getKey(Object owner, String key) {
		return getKey(owner.getClass(), key);
	}

	@SuppressWarnings("rawtypes")
	public void put(Class owner, String key, Object value) {
		String mapKey = getKey(owner, key);
		mMap.put(mapKey, value);
	}

	/**
	 * Overloads resolve at compile time, so a Class passed through an Object-typed variable keys
	 * on java.lang.Class; get checks instanceof instead.
	 */
	public void put(Object owner, String key, Object value) {
		String mapKey = getKey(owner, key);
		mMap.put(mapKey, value);
	}

	public Object get(Object owner, String key, Object defValue) {
		Object result = defValue;
		String mapKey = (owner instanceof Class) ? getKey((Class<?>) owner, key) : getKey(owner, key);
		if (mMap.containsKey(mapKey)) {
			result = mMap.get(mapKey);
		}
		return result;
	}
}
