package com.tormerio.app.alerts.api;

/**
 * An alert the framework may show once its condition holds.
 */
public interface Alertable {

    boolean shouldShow();

    void show();

    boolean isShown();
}
