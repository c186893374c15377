/*
 * Declares typed getters, each taking the default value to return, and matching setters for a
 * key-value preference store, plus clear and save.
 */
package ibc.mobile.itrip.utils;

public interface PreferencesFacade {

    public boolean getBoolean (String key, boolean defaultValue);

    public void putBoolean (String key, boolean value);

    public byte getByte (String key, byte defaultValue);

    public void putByte (String key, byte value);

    public double getDouble (String key, double defaultValue);

    public void putDouble (String key, double value);

    public float getFloat (String key, float defaultValue);

    public void putFloat (String key, float value);

    public int getInt (String key, int defaultValue);

    public void putInt (String key, int value);

    public long getLong (String key, long defaultValue);

    public void putLong (String key, long value);

    public String getString (String key, String defaultValue);

    public void putString (String key, String value);

    public void clear ();

    /**
     * Implementations decide whether puts persist immediately or only after save.
     */
    public void save ();
}
