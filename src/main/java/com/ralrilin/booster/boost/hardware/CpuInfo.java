/*
 * Reports the CPU model name, frequency range and core count, caching values read from
 * /proc/cpuinfo and the per-core cpufreq files in the shared preferences. The constructor calls
 * refresh, which loads each cached value and re-reads its source only when that value is missing.
 * The processor line is re-read on a background thread, while the hardware line and the
 * frequencies are re-read on the caller's thread. parseCpuInfo and readFrequencies both set fields
 * and save them, and the getters format these fields through the base class helpers.
 */
package com.ralrilin.booster.boost.hardware;

import android.text.TextUtils;
import android.util.Log;

import com.ralrilin.booster.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class CpuInfo extends HardwareBase {

    private String model;
    private String processor;
    private float minFreq = 0;
    private float maxFreq = 0;
    private int coreCount = Runtime.getRuntime().availableProcessors();

    public CpuInfo() {
        refresh();
    }

    public void refresh(){
        //CPU INFO
        processor = getPrefs().getString("CPU_PROCESSOR", null);
        if(TextUtils.isEmpty(processor)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    parseCpuInfo();
                }
            }).start();
        }
        // When both model and processor are missing, parseCpuInfo runs twice: once here on the
        // caller's thread and once on the thread started above.
        model = getPrefs().getString("CPU_MODEL", null);
        if(TextUtils.isEmpty(model)){
            parseCpuInfo();
        }
        //CPU FREQUENCY
        minFreq = getPrefs().getFloat("CPU_MINFREQUENCY", -1);
        // -1 marks a value never stored; a 0 stored by an earlier read that found nothing is kept
        // and not read again.
        if(minFreq == -1){
            readFrequencies();
        }
        maxFreq = getPrefs().getFloat("CPU_MAXFREQUENCY", -1);
        if(maxFreq == -1){
            readFrequencies();
        }
    }

    public String getModel(){
        String model = this.model;
        if(!TextUtils.isEmpty(model)){
            // Strips company words and cuts at the first "(" after index 0, so "X Technologies,
            // Inc Y (z)" becomes "X  Y " with its spacing kept.
            model = model.replace("Technologies", "").replace("Technology", "").replace(", Inc", "");
            if(model.indexOf("(") > 0)
                model = model.substring(0, model.indexOf("("));
        }
        return model;
    }

    public String getMaxFreq(){
        return formatFrequency(maxFreq);
    }

    public String getFreqRange(){
        return formatFrequency(minFreq) + "-" + formatFrequency(maxFreq);
    }

    public int getCoreCount(){
        return coreCount;
    }

    private void parseCpuInfo(){
        Map<String, String> values = new HashMap<String, String>();
        Scanner s = null;
        try{
            s = new Scanner(new File("/proc/cpuinfo"));
            while(s.hasNextLine()){
                String line = s.nextLine();
                // Lines without ": " are skipped; for a repeated key, the last line wins.
                String[] temp = line.split(": ");

                if(temp.length>1){
                    values.put(temp[0].trim(), temp[1].trim());
                }
            }
        }catch(Exception e){
            Logger.debug(Log.getStackTraceString(e));
        }finally{
            if(s != null){
                s.close();
            }
        }
        model = values.get("Hardware");
        processor = values.get("Processor");
        // A key absent from the file gives null, and SharedPreferences treats a null string as a
        // removal of that key, so refresh will parse again next time.
        getPrefs().edit().putString("CPU_MODEL", model).putString("CPU_PROCESSOR", processor).commit();
    }

    private void readFrequencies() {
        float min = 0, max = 0;
        // min holds the lowest per-core minimum and max the highest maximum.
        for(int core = 0; core < getCoreCount(); core++){

            String cmax = String.format("/sys/devices/system/cpu/cpu%s/cpufreq/cpuinfo_max_freq", core);
            String cmin = String.format("/sys/devices/system/cpu/cpu%s/cpufreq/cpuinfo_min_freq", core);
            String maxFreq = readFile(cmax);
            String minFreq = readFile(cmin);

            if (!TextUtils.isEmpty(maxFreq) && isNumeric(maxFreq)){
                max = Math.max(max, Float.valueOf(maxFreq));
            }

            if (!TextUtils.isEmpty(minFreq) && isNumeric(minFreq)){
                // 0 means no minimum seen yet, so the first readable core seeds min; cores
                // reporting 300000 and 500000 give 300000.
                min = min == 0 ? Float.valueOf(minFreq) : Math.min(min, Float.valueOf(minFreq));
            }

        }
        this.minFreq = min;
        this.maxFreq = max;
        getPrefs().edit().putFloat("CPU_MINFREQUENCY", minFreq).putFloat("CPU_MAXFREQUENCY", maxFreq).commit();
    }

}
