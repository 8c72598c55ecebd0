package com.ralrilin.booster.common.observablescroll;

/**
 * The direction of the last scroll when the finger goes up.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
