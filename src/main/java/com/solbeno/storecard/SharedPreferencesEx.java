/*
 * Wraps the Api.cfg preferences to read and write per-section visibility flags, stored under a
 * show_ prefix and defaulting to true when unset.
 */
package com.solbeno.storecard;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesEx {
    private final SharedPreferences sp;
    private SharedPreferencesEx(SharedPreferences sp) { this.sp = sp; }
    static SharedPreferencesEx of(Context c) { return new SharedPreferencesEx(Api.cfg(c)); }
    boolean show(String key) { return sp.getBoolean("show_" + key, true); }
    void setShow(String key, boolean v) { sp.edit().putBoolean("show_" + key, v).apply(); }
}
