/*
 * Runs the junk-clean screen: it gathers checked items from four scanner singletons, shows the
 * first few in six preset rows, and then either jumps straight to the done page or plays a timed
 * cleaning animation while the sources start cleaning. onCreateView collects the items and decides
 * whether to finish directly. onRootViewLaidOut binds the rows and starts the animation and
 * cleaners. startCleanAnimation waits for a layout callback before startDoneAnimations chains the
 * top slide, shake, scraps and blade exit, whose end calls showDonePage to build the Bundle for
 * DoneFragment. isBoosting blocks back navigation while the animation runs.
 */
package com.ralrilin.booster.boost.junk;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ResidualJunkManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows, text and colours are driven by public setters that ObjectAnimator finds by the property
 * names "backColor" and "appPackageName", so renaming setBackColor or setAppPackageName breaks the
 * animations without a compile error.
 */
public class JunkDoneFragment extends BaseFragment {

    /**
     * Set when the done page is shown without the cleaning animation; onRootViewLaidOut then skips
     * binding and cleaning, and showDonePage picks the DirectDone analytics events and the SCALE
     * transition.
     */
    private boolean isDirectDone;

    /**
     * Built in startCleanAnimation and startDoneAnimations and null until then, which is why
     * cancelAnimations checks each one before cancelling.
     */
    ValueAnimator backColorAnimator;
    ValueAnimator spareValueAnimator;
    ValueAnimator appNameAnimator;

    Animation bladeFadeInAnimation;
    Animation bladeFadeOutAnimation;
    Animation bladeScaleDownAnimation;
    Animation bladeScaleUpAnimation;
    AnimationSet bladeEnterSet;
    AnimationSet bladeExitSet;

    /**
     * Top-block and scrap animations are created in the second stage of startDoneAnimations; these
     * fields hold the latest instances so cancelAnimations can reach them.
     */
    AnimationSet topEnterSet;
    Animation topTranslateAnimation;
    Animation topShakeAnimation;
    Animation spareAnimation;
    Animation scrap1TranslateAnimation;
    Animation scrap2TranslateAnimation;
    Animation scrap3TranslateAnimation;
    Animation scrap1FadeAnimation;
    Animation scrap2FadeAnimation;
    Animation scrap3FadeAnimation;

    AnimationSet scrap1Set;
    AnimationSet scrap2Set;
    AnimationSet scrap3Set;

    private View parentView;
    private View detailTopLayout;
    private TextView junkSizeValue;
    private TextView junkSizeUnit;
    private TextView cleaningInfo;
    private View detailList;
    private View detailContentView;
    private View topLayout;
    private View bottomLayout;
    private ImageView bladeImage;
    private ImageView scrapImage1;
    private ImageView scrapImage2;
    private ImageView scrapImage3;
    /**
     * Reset to zero in startDoneAnimations; no other code here reads or writes them.
     */
    int shownAppCount;
    int currentAppIndex;

    /**
     * True from startCleanAnimation until the blade exit animation ends; while true, goBack and
     * isBackEnabled do not navigate.
     */
    private boolean isBoosting = false;

    /**
     * Four singleton sources of checked junk items; collectJunkItems reads them in field order,
     * their checked sizes are summed for the displayed total, and onRootViewLaidOut tells them to
     * start cleaning.
     */
    private JunkScanner cacheInfo = JunkScanner.getInstance();
    private ResidualJunkManager processInfo = ResidualJunkManager.getInstance();
    private MemoryScanner appInfoStore = MemoryScanner.getInstance();
    private FileScanner memoryInfo = FileScanner.getInstance();

    /**
     * Number of rows bound by bindAppItems; startItemAnimations animates exactly this many rows
     * and does nothing when it is zero.
     */
    private int appCount;
    /**
     * The six row views in screen order; row i shows junkItems entry i.
     */
    List<View> appLayoutViews = new ArrayList<>();
    private View appLayout1;
    private View appLayout2;
    private View appLayout3;
    private View appLayout4;
    private View appLayout5;
    private View appLayout6;
    /**
     * Capped list returned by collectJunkItems and bound to the rows.
     */
    List<BoostItemData> junkItems;
    /**
     * Every checked item from all four sources; setAppPackageName indexes into this full list, so
     * the cleaning text can walk past the items shown in rows.
     */
    List<BoostItemData> junkItemList;
    /**
     * Screen rectangles filled in the layout callback of startCleanAnimation and used by
     * startDoneAnimations to work out how far the top block slides toward the blade.
     */
    private Rect topRect = new Rect();
    private Rect bladeRect = new Rect();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_junk_clean, inflater, container, savedInstanceState);
        // Counts every creation of this view, the direct-done cases included.
        BoostPrefs.setCleanCount(BoostPrefs.getCleanCount() + 1);
        setTitleRes(R.string.junk_clean_title);
        // Rapid repeat taps are ignored here; goBack itself still refuses to leave while cleaning
        // is animating.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    goBack();
                }
            }
        });

        detailContentView = rootView.findViewById(R.id.detail_content_view);
        parentView = rootView.findViewById(R.id.parent_view);
        bladeImage = (ImageView) rootView.findViewById(R.id.img_cleaning_blade);
        scrapImage1 = (ImageView) rootView.findViewById(R.id.img_cleaning_scrap1);
        scrapImage2 = (ImageView) rootView.findViewById(R.id.img_cleaning_scrap2);
        scrapImage3 = (ImageView) rootView.findViewById(R.id.img_cleaning_scrap3);
        detailTopLayout = rootView.findViewById(R.id.layout_detail_top);
        junkSizeValue = (TextView) rootView.findViewById(R.id.txt_junk_size_value);
        junkSizeUnit = (TextView) rootView.findViewById(R.id.txt_junk_size_unit);
        cleaningInfo = (TextView) rootView.findViewById(R.id.txt_junk_cleaning_info);

        topLayout = rootView.findViewById(R.id.layout_top);
        bottomLayout = rootView.findViewById(R.id.layout_bottom);
        detailList = rootView.findViewById(R.id.detail_list);
        detailList.setVisibility(View.VISIBLE);

        appLayout1 = rootView.findViewById(R.id.app_layout_1);
        appLayout2 = rootView.findViewById(R.id.app_layout_2);
        appLayout3 = rootView.findViewById(R.id.app_layout_3);
        appLayout4 = rootView.findViewById(R.id.app_layout_4);
        appLayout5 = rootView.findViewById(R.id.app_layout_5);
        appLayout6 = rootView.findViewById(R.id.app_layout_6);
        appLayoutViews.add(appLayout1);
        appLayoutViews.add(appLayout2);
        appLayoutViews.add(appLayout3);
        appLayoutViews.add(appLayout4);
        appLayoutViews.add(appLayout5);
        appLayoutViews.add(appLayout6);

        // Scrap images stay hidden until their animations run; the blade and top block start
        // visible.
        scrapImage1.setVisibility(View.INVISIBLE);
        scrapImage2.setVisibility(View.INVISIBLE);
        scrapImage3.setVisibility(View.INVISIBLE);
        detailTopLayout.setVisibility(View.VISIBLE);
        bladeImage.setVisibility(View.VISIBLE);
        // Filling junkItems here also fills junkItemList, which setAppPackageName relies on later.
        junkItems = collectJunkItems();

        // An empty list means nothing was checked, so there is nothing to animate or clean.
        if (junkItems.size() == 0) {
            isDirectDone = true;
            showDonePage();
        } else {
            //扫描结果不可用时直接显示done页面
            if (boostMode == 0) {
                // Mode 0 goes to the done page only when both appInfoStore and cacheInfo are
                // unavailable; one available source is enough to continue.
                if (!appInfoStore.isAvailable() && !cacheInfo.isAvailable()) {
                    isDirectDone = true;
                    showDonePage();
                }
            } else if (boostMode == 2) {
                // Mode 2 depends on cacheInfo alone.
                if (!cacheInfo.isAvailable()) {
                    isDirectDone = true;
                    showDonePage();
                }
            } else if (boostMode == 1) {
                // Mode 1 depends on appInfoStore alone; for any other mode value no direct-done
                // decision is made here.
                if (!appInfoStore.isAvailable()) {
                    isDirectDone = true;
                    showDonePage();
                }
            }
        }
        // Runs on every path, so in the direct-done cases it is applied after showDonePage has set
        // the last animation colour.
        setBackColor(ThemeColors.getBackgroundColor(themeMode));
        return rootView;
    }

    @Override
    public void onRootViewLaidOut() {
        super.onRootViewLaidOut();
        // Skipped when onCreateView already sent the user to the done page.
        if (!isDirectDone) {
            bindAppItems(appLayoutViews, junkItems);
            //扫描结果可用时开始清理动画并清理
            if (boostMode == 0) {
                // Same availability rules as onCreateView. startCleanAnimation runs before any
                // startClean call, so the checked sizes it sums are read first; in mode 0 all four
                // sources are cleaned, appInfoStore only when it is available.
                if (appInfoStore.isAvailable() || cacheInfo.isAvailable()) {
                    startCleanAnimation();
                    isDirectDone = false;
                    cacheInfo.startClean(null);
                    processInfo.startClean(null);
                    memoryInfo.startClean(null);
                    if (appInfoStore.isAvailable()) {
                        appInfoStore.startClean(null);
                    }
                }
            } else if (boostMode == 2) {
                // Mode 2 cleans cacheInfo, processInfo and memoryInfo but not appInfoStore.
                if (cacheInfo.isAvailable()) {
                    startCleanAnimation();
                    isDirectDone = false;
                    cacheInfo.startClean(null);
                    processInfo.startClean(null);
                    memoryInfo.startClean(null);
                }
            } else if (boostMode == 1) {
                // Mode 1 cleans cacheInfo, processInfo and appInfoStore but not memoryInfo.
                if (appInfoStore.isAvailable()) {
                    startCleanAnimation();
                    isDirectDone = false;
                    cacheInfo.startClean(null);
                    processInfo.startClean(null);
                    appInfoStore.startClean(null);
                }
            }
        }
    }

    /**
     * Binds item i to row i and hides rows without data from the bottom up. Example: 6 rows and 4
     * items give negativeAppCount 2, so rows at index 5 and 4 become INVISIBLE and rows 0 to 3 are
     * filled. A null list leaves appCount unchanged and touches no row.
     */
    private void bindAppItems(List<View> appLayoutList, List<BoostItemData> itemDatas) {
        if (itemDatas != null ) {
            appCount = itemDatas.size();
            int appViewCount = appLayoutList.size();
            int negativeAppCount = appViewCount - itemDatas.size();
            if (negativeAppCount > 0) {
                for (int i = 0; i < negativeAppCount; i++) {
                    appLayoutList.get(appViewCount - 1 - i).setVisibility(View.INVISIBLE);
                }
            }

            for (int i = 0; i < itemDatas.size(); i++) {

                View appLayout = appLayoutList.get(i);
                BoostItemData appItemData = itemDatas.get(i);
                ImageView appIcon = (ImageView) appLayout.findViewById(R.id.app_icon);
                TextView appName = (TextView) appLayout.findViewById(R.id.app_name);
                TextView appSize = (TextView) appLayout.findViewById(R.id.app_size);
                CheckBox isSelected = (CheckBox) appLayout.findViewById(R.id.ckb_is_selected);

                Drawable icon;
                // Items without their own icon fall back to the generic junk icon.
                if (appItemData.getIcon() == null ) {
                    icon = MBApplication.getInstance().getResources().getDrawable(R.mipmap.junk_icon);
                } else {
                    icon = appItemData.getIcon();
                }
                appIcon.setImageDrawable(icon);
                appName.setText(appItemData.getLabel());
                // Formatter.formatFileSize turns the byte count into a localised size string with
                // a unit.
                appSize.setText(Formatter.formatFileSize(appSize.getContext(), appItemData.getSize()));
                // The checkbox lookup is null-checked, so row layouts without one are still
                // accepted.
                if (isSelected != null) {
                    isSelected.setVisibility(View.VISIBLE);
                    isSelected.setChecked(appItemData.isChecked());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Prepares the blade enter and exit sets and shows the total checked size, then defers the
     * rest to startDoneAnimations until detailTopLayout reports layout, because the slide
     * distances need real on-screen positions.
     */
    private void startCleanAnimation() {
        isBoosting = true;
        Logger.debug("initCleanAnimation");
        // Steps through AnimationConfig.colors over five seconds; ArgbEvaluator blends each colour
        // channel, and ObjectAnimator applies each value through setBackColor.
        backColorAnimator = ObjectAnimator.ofInt(this, "backColor", AnimationConfig.colors);
        backColorAnimator.setDuration(5000L);
        backColorAnimator.setEvaluator(new ArgbEvaluator());

        bladeFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        bladeFadeInAnimation.setDuration(300);
        // Scales from 36% to full size about the view centre while fading in; the exit pair
        // reverses both.
        bladeScaleUpAnimation = new ScaleAnimation(0.36f, 1.0f, 0.36f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bladeScaleUpAnimation.setDuration(500);
        bladeFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        bladeFadeOutAnimation.setDuration(300);
        bladeScaleDownAnimation = new ScaleAnimation(1.0f, 0.36f, 1.0f, 0.36f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bladeScaleDownAnimation.setDuration(500);

        // AnimationSet(true) makes the fade and scale share the set's interpolator.
        bladeEnterSet = new AnimationSet(true);
        bladeEnterSet.addAnimation(bladeFadeInAnimation);
        bladeEnterSet.addAnimation(bladeScaleUpAnimation);
        bladeExitSet = new AnimationSet(true);
        bladeExitSet.addAnimation(bladeFadeOutAnimation);
        bladeExitSet.addAnimation(bladeScaleDownAnimation);

        // Sum of the four sources' checked sizes, read before onRootViewLaidOut starts any
        // cleaning.
        setJunkSize(cacheInfo.getCheckedSize()
                + memoryInfo.getCheckedSize()
                + appInfoStore.getCheckedSize()
                + processInfo.getCheckedSize()
        );

        textFadeInAnimation = new AlphaAnimation(0f, 1f);
        textFadeInAnimation.setDuration(500);

        addLayoutListener(detailTopLayout, new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the fragment has lost its context; in that case
                // nothing is measured or started.
                if (null != getContext()) {
                    detailTopLayout.getGlobalVisibleRect(topRect);
                    bladeImage.getGlobalVisibleRect(bladeRect);
                    startDoneAnimations();
                }
            }
        });
    }

    /**
     * Setter driven by appNameAnimator through the property name "appPackageName"; out-of-range
     * indexes are ignored. Each call shows a file item's path, or else the item's package name.
     */
    public void setAppPackageName(int index) {
        if (index >= 0 && index < junkItemList.size()) {
            BoostItemData appInfo = junkItemList.get(index);
            if (appInfo.file != null) {
                cleaningInfo.setText(appInfo.file.path);
            } else {
                cleaningInfo.setText(appInfo.getPackageName());
            }
            // On the last index the text is hidden through post, so the change is queued to run
            // after the current animator callback returns.
            if (index == junkItemList.size() - 1) {
                cleaningInfo.post(new Runnable() {
                    @Override
                    public void run() {
                        cleaningInfo.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }


    /**
     * Builds junkItemList from all four sources in a fixed order (cacheInfo, processInfo,
     * appInfoStore, memoryInfo) and returns a new list of at most AnimationConfig.frameDivisor
     * items taken from the front. Example: with a cap of N and more than N checked items, the
     * first N are returned while junkItemList keeps them all.
     */
    private List<BoostItemData> collectJunkItems() {
        junkItemList = new ArrayList<>();
        junkItemList.addAll(cacheInfo.getCheckedItems());
        junkItemList.addAll(processInfo.getCheckedItems());
        junkItemList.addAll(appInfoStore.getCheckedItems());
        junkItemList.addAll(memoryInfo.getCheckedItems());

        int itemCount = 0;
        int i = 0;
        List<BoostItemData> collectItemList = new ArrayList<>();
        while (i < junkItemList.size() && itemCount < AnimationConfig.frameDivisor) {
            collectItemList.add(junkItemList.get(i));
            itemCount++;
            i++;
        }
        return collectItemList;
    }


    /**
     * 添加列表条目动画
     */
    private void startItemAnimations() {
        // Slides each bound row off screen on its own schedule; with no bound rows there is
        // nothing to move.
        if (appCount == 0) {
            return;
        }

        // Durations and start offsets come from integer resources indexed by row position; both
        // arrays have six entries, one per row.
        final int[] animationDuration = {
                R.integer.junk_clean_item_1_duration,
                R.integer.junk_clean_item_2_duration,
                R.integer.junk_clean_item_3_duration,
                R.integer.junk_clean_item_4_duration,
                R.integer.junk_clean_item_5_duration,
                R.integer.junk_clean_item_6_duration
        };

        final int[] animationOffset = {
                R.integer.junk_clean_item_1_start_offset,
                R.integer.junk_clean_item_2_start_offset,
                R.integer.junk_clean_item_3_start_offset,
                R.integer.junk_clean_item_4_start_offset,
                R.integer.junk_clean_item_5_start_offset,
                R.integer.junk_clean_item_6_start_offset
        };

        // Moving by the root width carries a row fully past the left edge.
        int contentWidth = rootView.getWidth();

        for (int i = 0; i < appCount; i++) {
            final View appLayout = appLayoutViews.get(i);
            TranslateAnimation appLayoutTranslateAnimation = new TranslateAnimation(0, -contentWidth, 0, 0);
            appLayoutTranslateAnimation.setDuration(getResources().getInteger(animationDuration[i]));
            appLayoutTranslateAnimation.setStartOffset(getResources().getInteger(animationOffset[i]));
            appLayoutTranslateAnimation.setInterpolator(new AccelerateInterpolator());
            appLayout.startAnimation(appLayoutTranslateAnimation);
            appLayoutTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A TranslateAnimation without fill returns the view to its place when it
                    // ends, so the row is hidden to keep it from snapping back.
                    appLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * 开始结束动画
     */
    private void startDoneAnimations() {
        // Row slides start first; everything else starts together at the end of this method. The
        // top block's first slide ends and triggers the second stage (shake, scraps, blade exit),
        // and the blade exit's end leaves for the done page.
        startItemAnimations();
        // Counts 0 to the last index of the full junkItemList over 2.6 seconds, so each item's
        // path or package name flashes by; with one item the range is 0 to 0.
        appNameAnimator = ObjectAnimator.ofInt(this, "appPackageName",
                new int[]{0, junkItemList.size() - 1});
        appNameAnimator.setDuration(2600L);
        appNameAnimator.setEvaluator(new IntEvaluator());

        currentAppIndex = 0;
        shownAppCount = 0;

        // Example: topRect.bottom 300, bladeRect.top 500 and 20dp equal to 60px give moveDistance
        // 260; with topRect.top 100, returnDistance is 400, both measured from the block's resting
        // position.
        final int moveDistance = bladeRect.top - topRect.bottom + DisplayUtils.dpToPx(20);
        final int returnDistance = bladeRect.top - topRect.top;
        // First stage: an 800 ms decelerating slide from rest down to moveDistance.
        topTranslateAnimation = new TranslateAnimation(0, 0, 0, moveDistance);
        topTranslateAnimation.setDuration(800);
        topTranslateAnimation.setInterpolator(new DecelerateInterpolator());
        topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second stage starts at moveDistance, where the first one stopped, so the
                // block does not jump back to its start.
                topTranslateAnimation = new TranslateAnimation(0, 0, moveDistance, returnDistance);
                topTranslateAnimation.setInterpolator(new LinearInterpolator());
                // A small horizontal and vertical offset repeated 30 times by CycleInterpolator,
                // added on top of the slide so the block shakes as it moves.
                topShakeAnimation = new TranslateAnimation(-2, 2, 0, 2);
                topShakeAnimation.setInterpolator(new CycleInterpolator(30));

                // AnimationSet(false) keeps each child's own interpolator; the set's 1800 ms
                // duration is applied to both, and fill-after holds the block at returnDistance
                // when done.
                topEnterSet = new AnimationSet(false);
                topEnterSet.addAnimation(topTranslateAnimation);
                topEnterSet.addAnimation(topShakeAnimation);
                topEnterSet.setDuration(1800L);
                topEnterSet.setFillAfter(true);
                topEnterSet.setFillEnabled(true);
                detailTopLayout.startAnimation(topEnterSet);

                // Each scrap falls from above its own height to one height below; scrap 1 starts
                // 28px higher and falls for the longest time.
                scrap1TranslateAnimation = new TranslateAnimation(0, 0, -scrapImage1.getHeight() - 28, scrapImage1.getHeight());
                scrap1TranslateAnimation.setInterpolator(new LinearInterpolator());
                scrap1TranslateAnimation.setDuration(2768L);
                // Drops alpha to zero in the last millisecond of the 2768 ms fall, so the scrap
                // disappears as it reaches the bottom.
                scrap1FadeAnimation = new AlphaAnimation(1f, 0f);
                scrap1FadeAnimation.setInterpolator(new LinearInterpolator());
                scrap1FadeAnimation.setDuration(1);
                scrap1FadeAnimation.setStartOffset(2767L);
                scrap1Set = new AnimationSet(false);
                scrap1Set.addAnimation(scrap1TranslateAnimation);
                scrap1Set.addAnimation(scrap1FadeAnimation);
                scrapImage1.startAnimation(scrap1Set);

                // Scraps 2 and 3 follow the same pattern with shorter falls, 2318 ms and 1952 ms,
                // each fading in its final millisecond.
                scrap2TranslateAnimation = new TranslateAnimation(0, 0, -scrapImage2.getHeight(), scrapImage2.getHeight());
                scrap2TranslateAnimation.setInterpolator(new LinearInterpolator());
                scrap2TranslateAnimation.setDuration(2318L);
                scrap2FadeAnimation = new AlphaAnimation(1f, 0f);
                scrap2FadeAnimation.setInterpolator(new LinearInterpolator());
                scrap2FadeAnimation.setDuration(1);
                scrap2FadeAnimation.setStartOffset(2317L);
                scrap2Set = new AnimationSet(false);
                scrap2Set.addAnimation(scrap2TranslateAnimation);
                scrap2Set.addAnimation(scrap2FadeAnimation);
                scrapImage2.startAnimation(scrap2Set);

                scrap3TranslateAnimation = new TranslateAnimation(0, 0, -scrapImage3.getHeight(), scrapImage3.getHeight());
                scrap3TranslateAnimation.setInterpolator(new LinearInterpolator());
                scrap3TranslateAnimation.setDuration(1952L);
                scrap3FadeAnimation = new AlphaAnimation(1f, 0f);
                scrap3FadeAnimation.setInterpolator(new LinearInterpolator());
                scrap3FadeAnimation.setDuration(1);
                scrap3FadeAnimation.setStartOffset(1951L);
                scrap3Set = new AnimationSet(false);
                scrap3Set.addAnimation(scrap3TranslateAnimation);
                scrap3Set.addAnimation(scrap3FadeAnimation);
                scrapImage3.startAnimation(scrap3Set);

                // The blade exit runs with a 1451 ms start offset; its end is where cleaning
                // counts as finished for navigation.
                bladeImage.startAnimation(bladeExitSet);
                bladeExitSet.setStartOffset(1451L);
                bladeExitSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // isBoosting is cleared first so back navigation works again; then the
                        // blade is removed from layout and the done page shown.
                        isBoosting = false;
                        bladeImage.setVisibility(View.GONE);
                        showDonePage();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // First-stage animations start together; the one text fade instance is shared by the value
        // and unit views.
        backColorAnimator.start();
        appNameAnimator.start();
        bladeImage.startAnimation(bladeEnterSet);
        junkSizeValue.startAnimation(textFadeInAnimation);
        junkSizeUnit.startAnimation(textFadeInAnimation);
        detailTopLayout.startAnimation(topTranslateAnimation);
    }


    @Override
    public void onDetach() {
        // Stops the animators so they no longer call this fragment's setters once it is detached.
        cancelAnimations();
        super.onDetach();
    }

    @Override
    public void loadData() {

    }

    Animation textFadeInAnimation;

    @Override
    public void initViews() {
        // Sets the theme used for the starting background colour and for the
        // BUNDLE_DONE_FROM_FUNCTION ordinal passed to the done page.
        themeMode = ThemeColors.ModuleType.JUNK;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        childFragmentManager = getChildFragmentManager();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelAnimations();
        super.onDestroy();
    }

    /**
     * Can be reached from goBack, onDetach and onDestroy, so it may run more than once. Every
     * field is null until its animation is built, hence each check; the value animators also lose
     * their update listeners, and spareAnimation is cleared.
     */
    private void cancelAnimations() {
        if (null != backColorAnimator) {
            backColorAnimator.cancel();
            backColorAnimator.removeAllUpdateListeners();
        }

        if (null != spareValueAnimator) {
            spareValueAnimator.cancel();
            spareValueAnimator.removeAllUpdateListeners();
        }

        if (null != appNameAnimator) {
            appNameAnimator.cancel();
            appNameAnimator.removeAllUpdateListeners();
        }

        if (null != spareAnimation) {
            spareAnimation.cancel();
            spareAnimation = null;
        }

        if (null != scrap1Set) {
            scrap1Set.cancel();
        }

        if (null != scrap2Set) {
            scrap2Set.cancel();
        }

        if (null != scrap3Set) {
            scrap3Set.cancel();
        }
        if (null != scrap1TranslateAnimation) {
            scrap1TranslateAnimation.cancel();
        }
        if (null != scrap2TranslateAnimation) {
            scrap2TranslateAnimation.cancel();
        }
        if (null != scrap3TranslateAnimation) {
            scrap3TranslateAnimation.cancel();
        }
        if (null != topTranslateAnimation) {
            topTranslateAnimation.cancel();
        }
        if (null != topShakeAnimation) {
            topShakeAnimation.cancel();
        }
        if (null != topEnterSet) {
            topEnterSet.cancel();
        }

        if (null != bladeFadeInAnimation) {
            bladeFadeInAnimation.cancel();
        }

        if (null != bladeScaleUpAnimation) {
            bladeScaleUpAnimation.cancel();
        }

        if (null != bladeEnterSet) {
            bladeEnterSet.cancel();
        }
    }

    /**
     * 设置垃圾大小显示
     */
    public void setJunkSize(float junkSize) {
        // The float is truncated to whole bytes, e.g. 1536.7 becomes 1536, before FormattedSize
        // splits it into the value and unit texts.
        FormattedSize formatted = new FormattedSize(Float.valueOf(junkSize).longValue());
        junkSizeValue.setText(formatted.value);
        junkSizeUnit.setText(formatted.unit);
    }

    /**
     * 设置背景色
     */
    public void setBackColor(int color) {
        // Sets one colour on the title bar and three background views so the screen changes colour
        // as one; backColorAnimator calls this on every frame.
        setTitleBackgroundColor(color);
        detailContentView.setBackgroundColor(color);
        bottomLayout.setBackgroundColor(color);
        parentView.setBackgroundColor(color);
    }

    @Override
    public void goBack() {
        Logger.info("!isBoostingFlag:" + !isBoosting);
        // Leaving is refused while the cleaning animation runs; otherwise animations are stopped
        // before switching to MainFragment.
        if (!isBoosting) {
            cancelAnimations();
            navigateTo(MainFragment.class);
        }
    }

    @Override
    public boolean isBackEnabled() {
        Logger.info("!isBoostingFlag:" + !isBoosting);

        // Returns true on every path, whether or not goBack navigated.
        if (!isBoosting) {
            goBack();
        }
        return true;
    }

    /**
     * 完成界面跳转
     */
    private void showDonePage() {
        // Uses the last colour of the cleaning sequence, the one backColorAnimator ends on.
        setBackColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);

        if (isDirectDone) {
            com.tormerio.app.analytics.Analytics.logEvent("JunkDirectDone");
            Analytics.logEvent("Junk", "DirectDone");
        } else {
            com.tormerio.app.analytics.Analytics.logEvent("JunkDone_Page_Viewed");
            Analytics.logEvent("Junk", "Done_Page_Viewed");
        }

        detailContentView.setVisibility(View.VISIBLE);
        detailContentView.setBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
        bottomLayout.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.INVISIBLE);

        // The size shown on the done page comes from BoostPrefs' last cleaned size, not from the
        // sizes summed on this screen, and is truncated to an int.
        int junkOriginalTotalSize = Float.valueOf(BoostPrefs.getLastJunkCleanedSize()).intValue();

        FormattedSize size = new FormattedSize(junkOriginalTotalSize);
        String sizeString = size.value + " " + size.unit;

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_DONE_FROM_FUNCTION", themeMode.ordinal());
        bundle.putString("BUNDLE_DONE_TITLE", getString(R.string.done_junk_title));
        bundle.putString("BUNDLE_DONE_FIRST_TITLE", getString(R.string.done_junk_first_title));

        // A positive size fills both tips with the formatted size, the second one highlighted;
        // zero or less uses the plain clean title for both tips.
        if (junkOriginalTotalSize > 0) {
            bundle.putString("BUNDLE_DONE_FIRST_TIP", String.format(getString(R.string.done_junk_first_tip), sizeString));
            bundle.putCharSequence("BUNDLE_DONE_SECOND_TIP", formatHighlightedText(getString(R.string.done_junk_second_tip), sizeString));
            bundle.putLong("BUNDLE_DONE_RESULT", junkOriginalTotalSize);
        } else {
            bundle.putString("BUNDLE_DONE_FIRST_TIP", getString(R.string.done_junk_clean_title));
            bundle.putString("BUNDLE_DONE_SECOND_TIP", getString(R.string.done_junk_clean_title));
            // The same truncated value as above, which on this branch is zero or negative.
            bundle.putLong("BUNDLE_DONE_RESULT", Float.valueOf(BoostPrefs.getLastJunkCleanedSize()).intValue());
        }

        // Direct-done entries use the SCALE transition and arrivals after the animation use NONE;
        // LIRO is passed as the second transition in both cases.
        Transition directTransition = isDirectDone ? Transition.SCALE : Transition.NONE;

        navigateWithRedirect(DoneFragment.class, bundle, directTransition, Transition.LIRO);
    }

    /**
     * Highlights the inserted text on the basis that it starts where %1$s stood in the template,
     * which holds when no other placeholder comes before it. Example: "Freed %1$s of junk" with
     * "12.3 MB" gives indexOf 6 and end 13, covering "12.3 MB" in the formatted text. A template
     * without %1$s yields index -1, which setSpan rejects.
     */
    private SpannableString formatHighlightedText(String originalText, String extraText) {
        final int indexOf = originalText.indexOf("%1$s");
        final int end = indexOf + extraText.length();
        final SpannableString text = new SpannableString(String.format(originalText, extraText));
        // The colour and size spans cover the same range; the size comes from the
        // boost_done_textsize dimension cut to whole pixels.
        text.setSpan(new ForegroundColorSpan(0xFF50D242), indexOf, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.boost_done_textsize)), indexOf, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }
}
