/*
 * Provides one lazily created, shared CpuPreferences built with the names CpuPrefs and CpuModule;
 * getInstance is synchronized, so concurrent first calls create only one.
 */
package com.ralrilin.booster.boost.cpu;

import com.ralrilin.booster.boost.common.BasePreferences;

public class CpuPreferences extends BasePreferences {

    private static CpuPreferences instance;

    public static synchronized CpuPreferences getInstance() {
        if (instance == null) {
            instance = new CpuPreferences("CpuPrefs", "CpuModule");
        }
        return instance;
    }

    private CpuPreferences(String pName, String moduleName) {
        super(pName, moduleName);
    }
}
