package com.tormerio.alert;

import com.tormerio.app.alerts.api.Alertable;

public class CustomAlert extends AlertBase {

    final Alertable delegate;

    CustomAlert(Alertable delegate) {

        super("CustomAlert");
        this.delegate = delegate;
    }

    /**
     * Never counts as empty, whatever the config holds; showing and state come from the delegate
     */
    @Override
    boolean isConfigEmpty() {

        return false;
    }

    @Override
    public boolean shouldShow() {

        return delegate.shouldShow();
    }

    @Override
    public void show() {

        delegate.show();
    }

    @Override
    public boolean isShown() {

        return delegate.isShown();
    }

}
