package com.ralrilin.booster.common;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.MainFragment;

/**
 * Host of the fragment stack in R.id.fragment_container. Each screen is added over the one below
 * it under its class name, on the back stack, with the enter animation of its enter transition
 * and, when popped, the exit animation of its exit transition. The covered screen gets onStacked,
 * the new one onShown once its enter animation has run; navigating to a screen already in the
 * stack, or to none, pops back to it.
 */
public class FragmentHostActivity extends BaseActivity implements BaseFragment.OnFragmentInteractionListener {

    protected FragmentManager fragmentManager;
    protected MainFragment mainFragment;
    protected boolean isExiting;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        MBApplication.sessionTracker.removeObservers(this);
        super.onDestroy();
    }

    /**
     * The screen on top of the back stack, or null when the stack is empty.
     */
    public BaseFragment getCurrentFragment() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        String tag = fragmentManager.getBackStackEntryAt(count - 1).getName();
        return (BaseFragment) fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Has the screen on top reload its data.
     */
    public void refreshView() {
        BaseFragment current = getCurrentFragment();
        if (current != null && current.getView() != null) {
            current.loadData();
        }
    }

    @Override
    public void onNavigate(BaseFragment fragment, Class<? extends BaseFragment> fragmentClass) {
        onNavigateWithOptions(fragment, fragmentClass, null, BaseFragment.Transition.LIRO, BaseFragment.Transition.LIRO);
    }

    @Override
    public void onNavigateWithOptions(BaseFragment fragment, Class<? extends BaseFragment> fragmentClass, Bundle bundle,
                                      BaseFragment.Transition enterTransition, BaseFragment.Transition exitTransition) {
        if (isExiting) {
            return;
        }
        if (fragmentClass == null) {
            popBackTo(null);
            return;
        }
        if (fragmentManager.findFragmentByTag(fragmentClass.getName()) != null) {
            popBackTo(fragmentClass.getName());
            return;
        }

        final BaseFragment newFragment;
        try {
            newFragment = fragmentClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + fragmentClass.getName(), e);
        }
        Bundle args = bundle != null ? bundle : new Bundle();
        args.putString("FROM_FRAGEMENT", fragment.getClass().getName());
        newFragment.setArguments(args);

        BaseFragment covered = getCurrentFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterTransition.enterAnimRes, 0, 0, exitTransition.exitAnimRes);
        transaction.add(R.id.fragment_container, newFragment, fragmentClass.getName());
        transaction.addToBackStack(fragmentClass.getName());
        transaction.commitAllowingStateLoss();
        if (covered != null) {
            covered.onStacked();
        }

        long delay = 0;
        if (enterTransition.enterAnimRes != 0) {
            Animation animation = AnimationUtils.loadAnimation(this, enterTransition.enterAnimRes);
            delay = animation.getStartOffset() + animation.getDuration();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (newFragment.isAdded()) {
                    newFragment.onShown();
                }
            }
        }, delay);
    }

    /**
     * Pops the screens above the one with this tag (above the top one when null), then has the
     * screen now on top reload.
     */
    private void popBackTo(String tag) {
        try {
            if (tag == null) {
                fragmentManager.popBackStack();
            } else {
                fragmentManager.popBackStack(tag, 0);
            }
        } catch (IllegalStateException e) {
            // After onSaveInstanceState the stack cannot change.
            e.printStackTrace();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }
}
