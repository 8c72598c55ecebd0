/*
 * Shows tappable overlay toasts about a finished memory boost or residual-file cleanup. Each toast
 * inflates the toast_tips layout, fills txt_boosted_percent, sets a click action and hands the
 * view to a new ToastOverlay to display. Numbers are styled with color, bold and size spans and
 * put into a localized format string through formatWithSpans, so the styling survives formatting.
 * Boost toasts open the main page on tap with the caller's tag as the source, and the residual
 * toast opens the junk screen.
 */
package com.ralrilin.booster.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.view.ToastOverlay;

public class ToastUtils {

    /**
     * String.format for a format with one %s, keeping the spans of the argument (String.format
     * would flatten it to plain text).
     */
    public static CharSequence formatWithSpans(String format, CharSequence arg) {
        // Only the first %s is split on; a format with no %s falls back to String.format, which
        // turns arg into plain text.
        int index = format.indexOf("%s");
        if (index < 0) {
            return String.format(format, arg);
        }
        // The text on each side still goes through String.format so escapes such as %% resolve.
        // For "Freed %s now", the result is "Freed ", then arg with its spans, then " now".
        return TextUtils.concat(String.format(format.substring(0, index)), arg, String.format(format.substring(index + 2)));
    }

    /**
     * text is not shown in the toast; it is only passed on as the source tag when the user taps.
     */
    public static void showAlreadyBoostedToast(final String text) {
        LayoutInflater inflater = (LayoutInflater) MBApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_tips, null);
        TextView txtDescription = (TextView) toastView.findViewById(R.id.txt_boosted_percent);
        txtDescription.setText(MBApplication.getContext().getString(R.string.txt_toast_already_boosted_memory));

        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.startMainActivityWithPage(text, true);
            }
        });

        ToastOverlay toastOverlay = new ToastOverlay(toastView);
        toastOverlay.show();
    }

    /**
     * Shows the size freed by the last memory clean, read from BoostPrefs, as a styled value plus
     * unit inside the boosted-memory message.
     */
    public static void showBoostedMemoryToast(final String text) {
        LayoutInflater inflater = (LayoutInflater) MBApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_tips, null);
        TextView txtDescription = (TextView) toastView.findViewById(R.id.txt_boosted_percent);

        long memorySize = BoostPrefs.getLastMemoryCleanedSize();
        FormattedSize formattedSize = new FormattedSize(memorySize);
        String strSize = formattedSize.value + formattedSize.unit;

        // set text size and color
        SpannableStringBuilder builder = new SpannableStringBuilder(strSize);
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(MBApplication.getContext().getResources()
                .getColor(R.color.alarm_toast_faster_percent_color));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(
                (int) MBApplication.getContext().getResources().getDimension(R.dimen.alarm_toast_faster_percent_size));
        // All three spans cover the whole size text; TextUtils.concat copies them into the final
        // message, so only the number is styled.
        builder.setSpan(greenSpan, 0, strSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(boldSpan, 0, strSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(sizeSpan, 0, strSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtDescription.setText(
                formatWithSpans(MBApplication.getContext().getString(R.string.txt_alarm_toast_boosted_memory), builder));

        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.startMainActivityWithPage(text, true);
            }
        });

        ToastOverlay toastOverlay = new ToastOverlay(toastView);
        toastOverlay.show();
    }

    /**
     * Reports a residual cleanup either by bytes freed or, when cleanSize is 0 or less, by folder
     * count; the tv_more view is hidden for this toast.
     */
    public static void showResidualToast(long cleanSize, int folderCount) {
        LayoutInflater inflater = (LayoutInflater) MBApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_tips, null);
        toastView.findViewById(R.id.tv_more).setVisibility(View.GONE);
        TextView txtDescription = (TextView) toastView.findViewById(R.id.txt_boosted_percent);

        String strNum;
        SpannableStringBuilder builder;
        if (cleanSize > 0) {
            FormattedSize formattedSize = new FormattedSize(cleanSize);
            strNum = formattedSize.value + formattedSize.unit;
            builder = new SpannableStringBuilder(strNum);
        } else {
            strNum = String.valueOf(folderCount);
            builder = new SpannableStringBuilder(String.valueOf(folderCount));
        }

        // set text size and color
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(MBApplication.getContext().getResources()
                .getColor(R.color.alarm_toast_faster_percent_color));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(
                (int) MBApplication.getContext().getResources().getDimension(R.dimen.alarm_toast_faster_percent_size));
        builder.setSpan(greenSpan, 0, strNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(boldSpan, 0, strNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(sizeSpan, 0, strNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (cleanSize > 0) {
            txtDescription.setText(
                    formatWithSpans(MBApplication.getContext().getString(R.string.txt_alarm_toast_residual_cleaned), builder));
        } else {
            // A count above 1 takes the plural string, and 1 or less takes the singular one.
            if (folderCount > 1) {
                txtDescription.setText(formatWithSpans(
                        MBApplication.getContext().getString(R.string.txt_alarm_toast_residual_folders_cleaned), builder));
            } else {
                txtDescription.setText(formatWithSpans(
                        MBApplication.getContext().getString(R.string.txt_alarm_toast_residual_folder_cleaned), builder));
            }
        }

        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the junk screen through redirectToFragment with an empty source tag and
                // PAGE_IN_FROM 102, then logs the click through both Analytics classes.
                Bundle bundle = new Bundle();
                bundle.putInt("PAGE_IN_FROM", 102);
                SystemUtils.redirectToFragment("", JunkFragment.class.getName(), bundle);
                Analytics.logEvent("Residual_Toast_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("junk", "Residual_Toast_Clicked");
            }
        });

        ToastOverlay toastOverlay = new ToastOverlay(toastView);
        toastOverlay.show();
    }
}
