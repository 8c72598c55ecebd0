/*
 * Holds what one alarm notification shows and sends: two icons, title parts, description, button
 * text, redirect target, content and a type number. The type also serves as the broadcast request
 * code, both here in getDeleteIntent and in the builder's content intent. getTitle builds a
 * formatted title with the inserted argument colored red, and the shown flag is the only field
 * that can change after construction.
 */
package com.ralrilin.booster.notification.alarm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.ralrilin.booster.MBApplication;

public class AlarmNotificationData {
    private int icon;
    private String titleFormat;
    private String titleArg;
    private int type;
    private String description;
    private String buttonText;
    private String redirectFragment;
    private String content;
    private int smallIcon;

    private  boolean shown;


    public AlarmNotificationData(int type, int icon, int smallIcon, String redirectFragment, String titleFormat, String content, String titleArg, String description, String buttonText) {
        this.smallIcon = smallIcon;
        this.type = type;
        this.icon = icon;
        this.titleFormat = titleFormat;
        this.content = content;
        this.titleArg = titleArg;
        this.description = description;
        this.buttonText = buttonText;
        this.redirectFragment = redirectFragment;
    }


    public int getIcon() {
        return icon;
    }


    /**
     * Finds where %s sits in the format, formats it, then colors titleArg.length() characters from
     * that index. For example, format "Free %s now" and arg "1.2GB" give index 5 and len 5, so the
     * red span covers 5 to 10, which is "1.2GB". The span lines up with the argument only when the
     * format contains %s and no earlier specifier changes the text length before it.
     */
    public SpannableString getTitle() {
        int index = titleFormat.indexOf("%s");
        int len = titleArg.length();
        SpannableString spannableString =new SpannableString(String.format(titleFormat, titleArg));
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
        spannableString.setSpan(fcsRed, index, index + len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * Its action differs from the content intent's, so the two are separate PendingIntents even
     * though both use type as the request code. FLAG_UPDATE_CURRENT refreshes the type extra.
     */
    public PendingIntent getDeleteIntent() {
        Intent intent = new Intent("ACTION_ALARM_DISMISS_NOTIFICATION");
        intent.putExtra("TYPE_ALARM_NOTIFICATION", type);
        return PendingIntent.getBroadcast(MBApplication.getContext(), type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getDescription() {
        return description;
    }

    public boolean isShown() {

        return shown;
    }
    public void setShown(boolean shown) {
         this.shown = shown;
    }
    public String getButtonText() {
        return buttonText;
    }

    public String getRedirectFragment() {

        return redirectFragment;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }


    public int getSmallIcon() {
        return smallIcon;
    }
}
