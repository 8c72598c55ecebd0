package com.ralrilin.booster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.BoostPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class ToastUtilsTest {

    @Test
    public void boostedToastHighlightsTheFreedAmount() {
        BoostPrefs.setLastMemoryCleanedSize(300L * 1024 * 1024);
        ToastUtils.showBoostedMemoryToast("test");

        WindowManager wm = (WindowManager) MBApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        TextView text = (TextView) views.get(views.size() - 1).findViewById(R.id.txt_boosted_percent);
        CharSequence shown = text.getText();
        assertTrue(shown.toString().startsWith("300"));
        ForegroundColorSpan[] colours = ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0, ((Spanned) shown).getSpanStart(colours[0]));
    }
}
