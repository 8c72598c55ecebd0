/*
 * Memory reader with a single cached long that starts at zero.
 */
package com.ralrilin.booster.boost.hardware;

public class MemoryInfo extends HardwareBase {

    private long cachedValue = 0;

}
