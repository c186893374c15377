package ibc.mobile.itrip.utils;

import android.content.SharedPreferences;

/**
 * PreferencesFacade over SharedPreferences. The put methods collect the changes in one editor;
 * nothing is stored until save() is called.
 * Double values are kept as the long bits of the double, byte values as int.
 */
public class AndroidPreferences implements PreferencesFacade {

    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public AndroidPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    @Override
    public synchronized byte getByte(String key, byte defaultValue) {
        return (byte) sharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public synchronized void putByte(String key, byte value) {
        getEditor().putInt(key, value);
    }

    @Override
    public synchronized double getDouble(String key, double defaultValue) {
        return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    @Override
    public synchronized void putDouble(String key, double value) {
        getEditor().putLong(key, Double.doubleToLongBits(value));
    }

    @Override
    public synchronized float getFloat(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    @Override
    public synchronized void putFloat(String key, float value) {
        getEditor().putFloat(key, value);
    }

    @Override
    public synchronized int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public synchronized void putInt(String key, int value) {
        getEditor().putInt(key, value);
    }

    @Override
    public synchronized long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public synchronized void putLong(String key, long value) {
        getEditor().putLong(key, value);
    }

    @Override
    public synchronized String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    @Override
    public synchronized void putString(String key, String value) {
        getEditor().putString(key, value);
    }

    @Override
    public synchronized void clear() {
        getEditor().clear();
    }

    /**
     * Stores the pending changes in the background (apply): later reads already see them.
     */
    @Override
    public void save() {
        save(false);
    }

    /**
     * @param now true writes the pending changes to disk before returning (commit), as when the
     *            screen is paused; false is the same as save().
     */
    public synchronized void save(boolean now) {
        if (editor != null) {
            if (now) {
                editor.commit();
            } else {
                editor.apply();
            }
            editor = null;
        }
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
        return editor;
    }
}
