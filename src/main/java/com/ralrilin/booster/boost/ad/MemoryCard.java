/*
 * A white-style module card that advertises the memory booster. Its title includes the current
 * used-memory percentage from MemoryScanner. When the card's ripple completes, it reports
 * dismissal and opens MemoryFragment through default navigation.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.utils.ClickUtils;

public class MemoryCard extends ModuleCard {
    public MemoryCard() {
        super(CardStyle.WHITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setIcon(R.mipmap.advertise_ra);
        // The percentage is truncated by intValue, so 73.9 becomes 73, and is then inserted into
        // the title format string. It is read only once, each time the view is created.
        setCardTitle(String.format(getString(R.string.ad_memory_title), Float.valueOf(MemoryScanner.getInstance().getUsedPercent()).intValue()));
        setLabel(getString(R.string.ad_memory_label));
        setTip(getString(R.string.ad_memory_tip));
        setButtonText(getString(R.string.ad_memory_btn_boost_now));
        // Because this card is WHITE, ModuleCard delivers this listener from the ripple-complete
        // callback, after the animation finishes rather than on the press itself.
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastDoubleClick())
                    return;

                AdEventTracker.reportAdDismissed(MemoryCard.this, themeMode, moduleType);

                navigateToDefault(MemoryFragment.class);
            }
        });
        return rootView;
    }

    @Override
    public void initViews() {
        // This value is passed to AdEventTracker when the card is dismissed.
        themeMode = ThemeColors.ModuleType.MEMORY;
    }
}
