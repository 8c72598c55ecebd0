/*
 * Gives the hardware readers shared helpers: one private preferences file named DEVICE_INFO, a
 * file reader that runs cat as a child process, a digits-only check and frequency formatting.
 * Subclasses store their cached values in this file under distinct keys.
 */
package com.ralrilin.booster.boost.hardware;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrilin.booster.MBApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HardwareBase {

    protected SharedPreferences getPrefs(){
        return MBApplication.getContext().getSharedPreferences("DEVICE_INFO", Context.MODE_PRIVATE);
    }

    protected String readFile(String fileName) {
        return execCommand("/system/bin/cat", fileName);
    }

    protected String execCommand(String cmd, String param) {
        String result = "";
        Process process = null;
        InputStream in = null;
        try {
            process = new ProcessBuilder(cmd, param).start();
            // No input is sent, so the child's stdin is closed at once.
            process.getOutputStream().close();
            in = process.getInputStream();
            byte[] re = new byte[24];
            int count;
            while ((count = in.read(re)) != -1) {
                result = result+(new String(re, 0, count));
            }
            result = result.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure returns "N/A", which isNumeric rejects, so callers treat the value as
            // unreadable.
            result = "N/A";
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (process != null) {
                try { process.getErrorStream().close(); } catch (IOException ignored) { }
                process.destroy();
            }
        }
        return result;
    }

    protected boolean isNumeric(String str){
        // The pattern allows zero digits, so an empty string passes and callers check for
        // emptiness first; signs and decimal points fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    protected String formatFrequency(float frequency) {
        String frequencyText = "";
        if (frequency <= 0) {

        } else if (frequency > 1000000) {
            while (frequency > 1000) {
                frequency /= 1000;
            }
            if (frequency != 0)
                frequencyText = String.format("%.1f GHz", frequency);
        } else {
            while (frequency > 1000) {
                frequency /= 1000;
            }
            frequencyText = String.format("%.1f MHz", frequency);
        }
        return frequencyText;
    }

}
