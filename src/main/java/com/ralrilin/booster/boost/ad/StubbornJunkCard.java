/*
 * A black-style module card for deep cleaning. It uses a blue card background, a light-blue button
 * with white text and the stubborn-junk texts. A button tap reports the card as dismissed and
 * opens StubbornJunkFragment through default navigation.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.junk.StubbornJunkFragment;
import com.ralrilin.booster.utils.ClickUtils;

public class StubbornJunkCard extends ModuleCard {
    public StubbornJunkCard() {
        super(CardStyle.BLACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Replaces the root background that the black layout supplies. It needs rootView, so it
        // has to come after super.onCreateView.
        setCardBackground(R.drawable.ad_module_card_bg_blue_selector);
        setIcon(R.mipmap.advertise_stubborn);
        setCardTitle(getString(R.string.ad_stubborn_junk_title));
        setTip(getString(R.string.ad_stubborn_junk_tip));
        setButtonText(getString(R.string.ad_stubborn_junk_btn_deep_clean));
        setButtonBackground(R.drawable.ad_module_card_btn_bg_light_blue_selector);
        // The value is in ARGB, so 0xffffffff is fully opaque white.
        setButtonTextColor(0xffffffff);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastDoubleClick())
                    return;

                // Reports the dismissal before navigating, using the themeMode and moduleType in
                // effect at tap time.
                AdEventTracker.reportAdDismissed(StubbornJunkCard.this, themeMode, moduleType);

                navigateToDefault(StubbornJunkFragment.class);
            }
        });
        return rootView;
    }

    @Override
    public void initViews() {
        // ModuleCard.onCreate may also assign themeMode from the arguments. The later of the two
        // assignments is the value used when the card is dismissed.
        themeMode = ThemeColors.ModuleType.STUBBORN_JUNK;
    }
}
