/*
 * Stores and reads the size recorded for the last stubborn-junk clean through one lazily created
 * shared instance. Each access uses the preferences named by the inherited prefsName. Reads return
 * 0 until a value has been written.
 */
package com.ralrilin.booster.boost.junk;

import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.BasePreferences;

public class JunkPreferences extends BasePreferences {

    private static JunkPreferences instance;

    private JunkPreferences(String name, String prefix) {
        super(name, prefix);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized JunkPreferences getInstance() {

        if (instance == null) {
            instance = new JunkPreferences("JunkPrefs", "JunkModule");
        }

        return instance;
    }

    public void setLastCleanSize(long value) {
        Preferences.getInstance(MBApplication.getInstance(), prefsName).putLong("PREFS_LAST_CLEAN_STUBBORN_JUNK_SIZE", value);
    }

    public long getLastCleanSize() {
        return Preferences.getInstance(MBApplication.getInstance(), prefsName).getLong("PREFS_LAST_CLEAN_STUBBORN_JUNK_SIZE", 0L);
    }

}
