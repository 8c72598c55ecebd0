/*
 * Supplies a fixed padding view from ad_padding_view, with back handling turned off and no data or
 * view setup.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.common.BaseFragment;

public class AdPaddingFragment extends BaseFragment
{
    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void loadData() {
    }

    @Override
    public void initViews() {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.ad_padding_view, container, false);

        return rootView;
    }
}
