// Stand-in for the Wearable API (not served): a map of values, serialized with Java
// serialization for data items and messages.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class DataMap implements Serializable {
    private final HashMap<String, Object> mValues = new HashMap<>();

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        mValues.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        mValues.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) mValues.get(key);
    }

    /**
     * A value of another type throws ClassCastException here, whereas the Wearable DataMap logs a
     * warning and returns null.
     */
    public String getString(String key) {
        return get(key);
    }

    public byte[] getByteArray(String key) {
        return get(key);
    }

    /**
     * Uses Java serialization, so only this stub's fromByteArray reads the bytes, not the Wearable
     * API.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (DataMap) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
    }
}
