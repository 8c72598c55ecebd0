/*
 * Describes one entry in the boost list and extends the checkable base item; it can be built from
 * a package name, a scanned app or a scanned file. Size, package name and, where known, label and
 * icon are filled at construction. A label or icon that is still missing is loaded through
 * AppUtils the first time it is read, then cached. Progress, percent, rate and selection are plain
 * holders set from outside, and percent feeds the minutes estimate together with the battery
 * monitor's remaining time.
 */
package com.ralrilin.booster.boost.common.appinfo;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tormerio.clean.HSBoostApp;
import com.tormerio.clean.HSBoostFile;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.service.monitor.AppResourceMonitor;
import com.ralrilin.booster.utils.AppUtils;

import java.util.ArrayList;

public class BoostItemData extends BaseItemData
{
    /**
     * Stays null for file entries whose isValid is false, which the item view holder then hides.
     */
    private String packageName = null;
    private long size = 0;
    private long timestamp = 0;
    private int category = -1;
    private int index = 0;
    private double ratio =0.0;
    /**
     * Created by the first startTask call and reused on later calls.
     */
    private AppResourceMonitor task = null;
    private float progress = 0.0f;

    private float percent = 0.0f;

    private float rate = 0.0f;

    private boolean selected = false;
    private String label = null;
    private Drawable icon = null;
    private ArrayList<String> names = null;
    private String filePath = null;
    public HSBoostFile file = null;
    private int[] pids = null;
    private int rank,score;
    /**
     * Cuts everything from the first colon on, so "com.example:svc" yields "com.example". A colon
     * at index 0 is not stripped, and a null argument throws.
     */
    public BoostItemData(String packageName)
    {
        this.size = 0;
        // Strip a process suffix such as "pkg:remote"
        if (packageName.indexOf(":") > 0)
            this.packageName = packageName.substring(0, packageName.indexOf(":"));
        else
            this.packageName = packageName;
    }

    /**
     * Copies package, category, pids, size and path from the scanned app. The label is taken only
     * when the app name is non-empty; otherwise getLabel resolves it later from the package name.
     * addName skips an empty path.
     */
    public BoostItemData(HSBoostApp app) {
        this.packageName = app.getPackageName();
        category = app.getCategory();
        this.pids = app.getPids();
        this.size = app.getSize();
        if (!TextUtils.isEmpty(app.getAppName()))
            this.label = app.getAppName();
        this.timestamp = app.getExternalCacheSize();
        rank = app.getFileCount();
        score = app.getFolderCount();
        this.addName(app.getPath());
    }

    public BoostItemData(HSBoostFile file) {
        this.file = file;
        // When file.isValid is false, the package name, label, path and icon stay unset. The view holder
        // then hides the row because the package name is empty. The size is still copied below.
        if(file.isValid) {
            this.packageName = file.packageName;
            // Remove non-breaking spaces from the label
            this.label = file.getLabel().trim().replace("\u00a0","");
            this.filePath = file.filePath;
            icon = file.icon;
        }
        this.size = file.getSize();
    }

    /**
     * Delegates to the one-argument constructor for suffix stripping, then replaces the zero size
     * that constructor set.
     */
    public BoostItemData(String packageName, long size)
    {
        this(packageName);
        this.size = size;
    }

    /**
     * Builds the monitor on the first call with the package and category current at that moment,
     * so a later setCategory does not reach an existing monitor. Every call then reports again.
     */
    public void startTask() {
        if(task==null)
            task = new AppResourceMonitor(packageName,category);
        task.report();
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Takes percent of the battery's remaining time, halves it, and converts the result to whole
     * minutes with a floor of one. For example, 3,600,000 ms remaining and a percent of 10 give
     * 180,000 ms, which is 3 minutes; a percent of 0 still returns 1.
     */
    public int estimateMinutes() {
        int mins = Long.valueOf(Float.valueOf(BatteryMonitor.getInstance().getRemainingMillis() * percent / 100.0f * 0.5f).longValue() / 60L / 1000L).intValue();
        return mins >= 1 ? mins : 1;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setPids(int[] pids) {
        this.pids = pids;
    }


    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The icon is cached only once it is non-null. File items without file.isValid never get one, so
     * this keeps returning null.
     */
    public Drawable getIcon()
    {
        if(icon == null) {
            if (file != null) {
                if(file.isValid)
                    icon = AppUtils.getFileIcon(file.path);
            }
            else
                icon = AppUtils.getAppIcon(packageName);
        }
        return icon;
    }


    /**
     * Resolves the label from the package name on the first read and caches it. A label set by a
     * constructor is returned unchanged.
     */
    public String getLabel()
    {
        if(label == null) {
                label = AppUtils.getAppLabel(packageName);
        }
        return label;
    }

    public long getSize()
    {
        return size;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public long getTimestamp() {
        return this.timestamp;
    }


    public ArrayList<String> getNames()
    {
        return names;
    }

    /**
     * Ignores null, so an icon that has been loaded is never cleared through this setter.
     */
    public void setIcon(Drawable icon)
    {
        if(icon!=null)
            this.icon = icon;
    }

    /**
     * Skips null or empty names and creates the list only on the first accepted name, so getNames
     * returns null until then.
     */
    public void addName(String name)
    {
        if(!TextUtils.isEmpty(name)) {
            if(names==null)
                names = new ArrayList<>();
            names.add(name);
        }
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
