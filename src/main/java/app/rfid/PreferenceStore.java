/*
 * Reads and writes typed values in the private SharedPreferences file "Arduino_State_Save". Both
 * methods choose a typed getter or putter from the simple class name of the value: Integer,
 * Boolean, String, Float or Long.
 */
package app.rfid;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

public abstract class PreferenceStore {

    /**
     * defValue must be non-null, because its class picks the getter; any other type returns null.
     * The stored type must match, or SharedPreferences throws ClassCastException. For example,
     * getPreference("power", "0.0") uses getString.
     */
    public static Object getPreference(String key, Object defValue){
        String typeName = defValue.getClass().getSimpleName();
        SharedPreferences sp = App.getAppContext().getSharedPreferences("Arduino_State_Save", Context.MODE_PRIVATE);
        if ("Integer".equals(typeName)) {
            return sp.getInt(key, ((Integer) defValue).intValue());
        } else if ("Boolean".equals(typeName)) {
            return Boolean.valueOf(sp.getBoolean(key, ((Boolean) defValue).booleanValue()));
        } else if ("String".equals(typeName)) {
            return sp.getString(key, (String) defValue);
        } else if ("Float".equals(typeName)) {
            return Float.valueOf(sp.getFloat(key, ((Float) defValue).floatValue()));
        } else if ("Long".equals(typeName)) {
            return Long.valueOf(sp.getLong(key, ((Long) defValue).longValue()));
        } else {
            return null;
        }
    }

    /**
     * For a type that is not listed, nothing is put, but apply still runs. apply writes
     * asynchronously and does not report errors.
     */
    public static void putPreference(String key, Object object){
        String typeName = object.getClass().getSimpleName();
        SharedPreferences sp = App.getAppContext().getSharedPreferences("Arduino_State_Save", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if ("Integer".equals(typeName)) {
            edit.putInt(key, ((Integer) object).intValue());
        } else if ("Boolean".equals(typeName)) {
            edit.putBoolean(key, ((Boolean) object).booleanValue());
        } else if ("String".equals(typeName)) {
            edit.putString(key, (String) object);
        } else if ("Float".equals(typeName)) {
            edit.putFloat(key, ((Float) object).floatValue());
        } else if ("Long".equals(typeName)) {
            edit.putLong(key, ((Long) object).longValue());
        }
        edit.apply();
    }
}
