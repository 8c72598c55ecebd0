package com.ralrilin.booster.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.common.BaseFragment;

/**
 * Deep links into the home screen: the REDIRECT_TO_FRAGMENT extra names a screen (a class name)
 * and REDIRECT_TO_FRAGMENT_BUNDLE its arguments; the home page goes there through its redirect
 * rules.
 */
public class IntentHandler {

    private static final String REDIRECT_TO_FRAGMENT = "REDIRECT_TO_FRAGMENT";
    private static final String REDIRECT_TO_FRAGMENT_BUNDLE = "REDIRECT_TO_FRAGMENT_BUNDLE";

    /**
     * An intent that opens the home screen on the named screen.
     */
    public static Intent createIntent(String fragmentClassName) {
        Intent intent = new Intent(MBApplication.getContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(REDIRECT_TO_FRAGMENT, fragmentClassName);
        return intent;
    }

    /**
     * Opens the screen the intent names, if any; the extra is then removed so it runs once. On a
     * cold start the home page is not attached yet, so the step waits for the main thread's next
     * turn.
     */
    public static void handle(final MainFragment mainFragment, Intent intent) {
        String fragmentName = intent.getStringExtra(REDIRECT_TO_FRAGMENT);
        if (TextUtils.isEmpty(fragmentName)) {
            return;
        }
        final Bundle bundle = intent.getBundleExtra(REDIRECT_TO_FRAGMENT_BUNDLE);
        intent.removeExtra(REDIRECT_TO_FRAGMENT);
        intent.removeExtra(REDIRECT_TO_FRAGMENT_BUNDLE);
        final Class<? extends BaseFragment> fragmentClass;
        try {
            fragmentClass = Class.forName(fragmentName, false, IntentHandler.class.getClassLoader())
                    .asSubclass(BaseFragment.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            Logger.debug("no fragment " + fragmentName);
            return;
        }
        Runnable redirect = new Runnable() {
            @Override
            public void run() {
                mainFragment.navigateWithRedirect(fragmentClass, bundle != null ? bundle : new Bundle(),
                        BaseFragment.Transition.LIRO, BaseFragment.Transition.LIRO);
            }
        };
        if (mainFragment.isAdded()) {
            redirect.run();
        } else {
            new Handler(Looper.getMainLooper()).post(redirect);
        }
    }
}
