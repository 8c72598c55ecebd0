/*
 * A card whose rate button opens the app market page for this app's package name. It then logs the
 * click to both analytics APIs and marks the app as rated in BoostPrefs.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.market.MarketUtils;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.BoostPrefs;

public class RateCard extends BaseAdFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_rate_card, container, false);
        rootView.findViewById(R.id.btn_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketUtils.openMarket(getContext().getPackageName());

                Analytics.logEvent("AD_Rate_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Alert", "AD_Rate_Clicked");

                // This runs right after openMarket on every tap. There is no fast-double-click
                // check here.
                BoostPrefs.setRated();
            }
        });
        return rootView;
    }

    @Override
    public void loadData() {

    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }
}
