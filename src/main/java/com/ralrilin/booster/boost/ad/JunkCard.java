/*
 * A black-style module card that advertises the junk cleaner. It fills the shared ModuleCard
 * layout with junk texts, an icon and a yellow button. A button tap reports the card as dismissed
 * and opens JunkFragment with an argument bundle.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.utils.ClickUtils;

public class JunkCard extends ModuleCard {
    public JunkCard() {
        super(CardStyle.BLACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // super must run first because it inflates the layout and binds the views. The setters
        // below skip silently while those views are still null.
        super.onCreateView(inflater, container, savedInstanceState);

        setIcon(R.mipmap.advertise_junk);
        setCardTitle(getString(R.string.ad_junk_title));
        setTip(getString(R.string.ad_junk_tip));
        setButtonText(getString(R.string.ad_junk_btn_clean_now));
        setButtonBackground(R.drawable.ad_module_card_btn_bg_yellow_selector);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastDoubleClick())
                    return;

                AdEventTracker.reportAdDismissed(JunkCard.this, themeMode, moduleType);

                Bundle args = new Bundle();
                // Unlike the other module cards, which use navigateToDefault, this card passes a
                // Bundle carrying a PAGE_IN_FROM entry to the target fragment.
                args.putInt("PAGE_IN_FROM", 100);

                navigateToWithBundle(JunkFragment.class, args);
            }
        });

        return rootView;
    }

    @Override
    public void initViews() {
        // ModuleCard.onCreate may also assign themeMode from the arguments. Whichever assignment
        // runs later decides what reportAdDismissed receives.
        themeMode = ThemeColors.ModuleType.JUNK;
    }
}
