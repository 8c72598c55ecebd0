/*
 * Builds the screen shown after a function finishes. It holds a first native ad card, an optional
 * news card, alternating module cards with an optional rate card, an optional charging card, a
 * second native ad and a device info card, all added as child fragments. onCreate decides which
 * module cards qualify and sorts them into primary and secondary lists. onCreateView then calls
 * setupCards, which places the cards and counts them so the second ad lands after the last counted
 * card, and trackViews, which logs an analytics event for each card seen. Both ads are taken one
 * at a time from the application's shared ad pool.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.NativeAdListener;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.NewsLoader;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdContainerFragment extends BaseFragment {
    /**
     * Number of slots in cardFragments before the device info card used at the end of setupCards.
     * Each 1-based shuffled index is offset by this value minus one, so with 3 the index 1 selects
     * cardFragments entry 3.
     */
    private int moduleCount = 3;
    private RateCard rateCard;

    /**
     * How many device info cards setupCards adds. shuffledIndices(adCount) yields a permutation of
     * 1..adCount, so with 1 the only index produced is 1.
     */
    private int adCount = 1;
    /**
     * Computed once at field initialisation (3 + 1 = 4) and used only as the initial capacity of
     * the two device card lists.
     */
    private int totalCount = moduleCount + adCount;

    private View backTextView;
    private View adCard1View;
    private View moduleLayoutView;
    private ImageView arrowView;
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget arrowTarget;
    private FragmentManager fragmentManager;

    /**
     * Each Viewed flag makes trackViews log its event at most once per fragment instance, although
     * trackViews runs on every onCreateView.
     */
    private boolean firstAdViewed;
    private boolean lastAdViewed;
    private boolean cpuViewed;
    private boolean stubbornJunkViewed;
    private boolean memoryViewed;
    private boolean batteryViewed;
    private boolean junkViewed;
    private boolean infoCpuViewed;
    private boolean infoGpuViewed;
    private boolean infoBatteryViewed;
    private boolean deviceInfoViewed;
    private boolean chargeSwitchViewed;
    private boolean rateViewed;
    private boolean newsViewed;
    private boolean firstAdFullViewed;


    /**
     * Set in onCreate. A flag is true only when the scanner or monitor has something to act on and
     * the user did not come from that same module. The visibility helpers also check these flags,
     * so a card that was never added is never reported as viewed.
     */
    private boolean memoryEnabled;
    private boolean junkEnabled;
    private boolean stubbornJunkEnabled;
    private boolean batteryEnabled;
    private boolean cpuEnabled;
    /**
     * Junk and stubborn junk cards, which setupCards alternates with primaryCards.
     */
    private List<ModuleCard> secondaryCards;
    /**
     * Memory, battery and CPU cards, in that insertion order.
     */
    private List<ModuleCard> primaryCards;
    /**
     * Device cards at fixed positions 0 to 3 (CPU, GPU, battery, device). cardEnabled holds a
     * matching flag at the same position, and the isInfo*Visible helpers read those flags by
     * index.
     */
    private List<BaseFragment> cardFragments;
    private List<Boolean> cardEnabled;

    /**
     * The cards are created together with the container, so onCreate can set their moduleType
     * before any of them is attached.
     */
    private AdCardFragment firstAdCard = new AdCardFragment();
    private AdCardFragment secondAdCard = new AdCardFragment();
    private ChargingCard chargingCard = new ChargingCard();
    private MemoryCard memoryCard = new MemoryCard();
    private JunkCard junkCard = new JunkCard();
    private StubbornJunkCard stubbornJunkCard = new StubbornJunkCard();
    private CpuCard cpuCard = new CpuCard();
    private CpuInfoCard cpuInfoCard = new CpuInfoCard();
    private GpuInfoCard gpuInfoCard = new GpuInfoCard();
    private BatteryAdFragment batteryAdCard = new BatteryAdFragment();
    private BatteryInfoAdFragment batteryInfoCard = new BatteryInfoAdFragment();
    private DeviceInfoCard deviceInfoCard = new DeviceInfoCard();
    private NewsCard newsCard = new NewsCard();

    public AdContainerFragment() {
        secondaryCards = new ArrayList<>();
        primaryCards = new ArrayList<>();
        cardFragments = new ArrayList<>(totalCount);
        cardEnabled = new ArrayList<>(totalCount);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child manager keeps the cards inside this fragment, so they are torn down with it.
        fragmentManager = getChildFragmentManager();
        try {
            // The argument is an ordinal of ThemeColors.ModuleType. An out-of-range value throws,
            // and the catch falls back to MAIN. Without arguments, themeMode keeps the value it
            // already had.
            if (getArguments() != null) {
                themeMode = ThemeColors.ModuleType.values()[getArguments().getInt("BUNDLE_DONE_FROM_FUNCTION")];
            }
        } catch (Exception e) {
            e.printStackTrace();
            themeMode = ThemeColors.ModuleType.MAIN;
        }
        // Each card gets the module the user came from as its moduleType, which a card passes on
        // when it reports a dismissal, as CpuCard does.
        memoryCard.moduleType = themeMode;
        junkCard.moduleType = themeMode;
        batteryAdCard.moduleType = themeMode;
        stubbornJunkCard.moduleType = themeMode;
        cpuCard.moduleType = themeMode;
        gpuInfoCard.moduleType = themeMode;
        cpuInfoCard.moduleType = themeMode;
        batteryInfoCard.moduleType = themeMode;
        deviceInfoCard.moduleType = themeMode;

        // Only non-premium users get a rate card. For premium users rateCard stays null, which
        // isRateCardVisible checks.
        if (!BoostPrefs.isPremium()) {
            rateCard = new RateCard();
        }
        memoryEnabled = MemoryScanner.getInstance().isAvailable() && themeMode != ThemeColors.ModuleType.MEMORY;
        junkEnabled = JunkScanner.getInstance().isAvailable() && themeMode != ThemeColors.ModuleType.JUNK;
        // A battery card is offered only after a checked session that has at least one app in the
        // usage list.
        int batteryRecords = BatteryMonitor.getInstance().sortAppsByUsage().size();
        batteryEnabled = BatteryMonitor.getInstance().isSessionChecked()
                && themeMode != ThemeColors.ModuleType.BATTERY
                && batteryRecords > 0;
        stubbornJunkEnabled = JunkScanner.getInstance().hasLargeJunk() && themeMode != ThemeColors.ModuleType.STUBBORN_JUNK;
        cpuEnabled = CpuBooster.getInstance().isCpuBoostActive() && themeMode != ThemeColors.ModuleType.CPU;

        // The &= with the remote configuration flags can only switch the battery and CPU cards
        // off, never on.
        batteryEnabled &= com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableBattery"});
        cpuEnabled &= com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableCPU"});

        // The add order fixes the order inside each list: primary is memory, battery, CPU;
        // secondary is junk, then stubborn junk.
        if (memoryEnabled) {
            primaryCards.add(memoryCard);
        }
        if (junkEnabled) {
            secondaryCards.add(junkCard);
        }
        if (batteryEnabled) {
            primaryCards.add(batteryAdCard);
        }
        if (stubbornJunkEnabled) {
            secondaryCards.add(stubbornJunkCard);
        }
        if (cpuEnabled) {
            primaryCards.add(cpuCard);
        }
        // Add device card fragments.
        cardFragments.add(cpuInfoCard);
        // Every device card is marked enabled. Its position here must match the index its
        // isInfo*Visible helper reads.
        cardEnabled.add(true);
        cardFragments.add(gpuInfoCard);
        cardEnabled.add(true);
        cardFragments.add(batteryInfoCard);
        cardEnabled.add(true);
        cardFragments.add(deviceInfoCard);
        cardEnabled.add(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and wired only once and then kept across view recreation.
        // setupCards, trackViews and the arrow load still run on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ad_fragment_layout, container, false);
            backTextView = rootView.findViewById(R.id.txt_ad_back);
            adCard1View = rootView.findViewById(R.id.ad_card_1);
            moduleLayoutView = rootView.findViewById(R.id.module_layout);
            arrowView = (ImageView) rootView.findViewById(R.id.ad_arrow);
            // A loop count of 1 makes the animated arrow drawable play once.
            arrowTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(arrowView, 1);
            backTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The debounce drops a tap that follows too quickly. The dismissal is reported
                    // with the current module as both types before returning to MainFragment.
                    if (!ClickUtils.isFastDoubleClick()) {
                        AdEventTracker.reportAdDismissed(AdContainerFragment.this, themeMode, themeMode);
                        navigateTo(MainFragment.class);
                    }
                }
            });
        }
        setupCards();
        trackViews();

        loadArrowIcon();
        return rootView;
    }

    private void loadArrowIcon() {
        // The arrow starts loading 300 ms after the view is built, through the application
        // context. onDestroyView stops the target.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.with(MBApplication.getAppContext()).load(Integer.valueOf(R.drawable.ad_arrow)).into(arrowTarget);
            }
        }, 300L);
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void loadData() {

    }

    /**
     * Returns a random permutation of 1..length, which is 1-based. Each pass picks a random slot
     * among the remaining values, copies it out and removes it with removeIndex. For length 3 with
     * picks 1, 0, 0, the remaining values go [1,2,3] → [1,3] → [3], and the result is [2,1,3].
     */
    private int[] shuffledIndices(int length) {
        int[] origin = new int[length];
        int[] shuffled = new int[length];
        for (int index = 0; index < length; index++) {
            origin[index] = index + 1;
        }
        for (int index = length, random, previousFlag = 0; index > 0; index--, previousFlag++) {
            random = new Random().nextInt(index);
            shuffled[previousFlag] = origin[random];
            // The last pass skips removal, because removeIndex returns null for a one-element
            // array and the loop ends there anyway.
            if (index > 1) {
                origin = removeIndex(origin, random);
            }
        }
        return shuffled;
    }

    /**
     * Returns a copy of origin without the element at index; for example, [1,2,3] with index 1
     * gives [1,3]. Returns null when origin has one element or fewer, or when index is past the
     * end.
     */
    private int[] removeIndex(int[] origin, int index) {
        int[] shuffled = null;
        if (origin.length <= 1 || index >= origin.length) {
            return shuffled;
        }
        shuffled = new int[origin.length - 1];
        for (int i = 0; i < shuffled.length; i++) {
            if (i < index) {
                shuffled[i] = origin[i];
            } else {
                shuffled[i] = origin[i + 1];
            }
        }
        return shuffled;
    }

    /**
     * The click listener logs the second-ad events with index value 1.0. The container is made
     * visible, and then a padding fragment and the second ad card are added in two separate
     * transactions, so the padding is attached before the ad.
     */
    private void showSecondAd(BaseNativeAd nativeAd, int layContainer) {
        LinearLayout parentLayout = (LinearLayout) rootView.findViewById(layContainer);
        nativeAd.addListener(new NativeAdListener() {
            @Override
            public void onNativeAdExpired(BaseNativeAd ad) {

            }

            @Override
            public void onNativeAdWillExpire(BaseNativeAd ad) {
            }

            @Override
            public void onNativeAdClicked(BaseNativeAd ad) {
                com.tormerio.app.analytics.Analytics.logEvent("SecondAd_Clicked");
                Map<String, String> map = new ArrayMap<>();
                map.put("index", "second");
                com.tormerio.app.analytics.Analytics.logEvent("Ad_Clicked", map);
                com.tormerio.app.analytics.Analytics.logEvent("Ad_Clicked", 1.0);
            }

            @Override
            public void onNativeAdLoadSucceed(BaseNativeAd ad) {

            }

            @Override
            public void onNativeAdLoadFailed(BaseNativeAd ad, int error, String message) {

            }
        });
        parentLayout.setVisibility(View.VISIBLE);
        // a padding layout
        AdPaddingFragment paddingFragment = new AdPaddingFragment();
        // commitAllowingStateLoss lets the add proceed even after the state has been saved, but
        // the change can then be lost on restore.
        fragmentManager.beginTransaction().add(layContainer, paddingFragment).commitAllowingStateLoss();
        // set a show second ad card ad.
        secondAdCard.setAdData(nativeAd);
        fragmentManager.beginTransaction().add(layContainer, secondAdCard).commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the arrow animation and clears Glide's memory cache when the view goes away.
        if (arrowTarget != null) {
            arrowTarget.onStop();
        }
        Glide.get(MBApplication.getAppContext()).clearMemory();
    }

    /**
     * Adds the cards to their containers in display order. It counts the news card and each card
     * placed in the module area, so the second ad can be placed once the count reaches
     * adCardInterval.
     */
    private void setupCards() {
        boolean showAdCard1 = com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "AdModule", "AdSwitch", "DoneShowFirstADCard"});
        // Random order of the device info cards to show.
        int[] adFragIds = shuffledIndices(adCount);
        // do card 1
        if (showAdCard1) {
            // Takes one ad from the application's pool. A null or empty result hides the first
            // card and logs a failure event along with the network state.
            List<BaseNativeAd> nativeAds = ((MBApplication) getActivity().getApplication()).adPool.getAds(1);
            if (nativeAds != null && !nativeAds.isEmpty()) {
                com.tormerio.app.analytics.Analytics.logEvent("Done_Ad_1_Request_Success", "Network", SystemUtils.isNetworkConnected() ? "Yes" : "No");
                // Show card 1
                adCard1View.setVisibility(View.VISIBLE);
                BaseNativeAd firstAd = nativeAds.get(0);
                firstAd.addListener(new NativeAdListener() {
                    @Override
                    public void onNativeAdExpired(BaseNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdWillExpire(BaseNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdClicked(BaseNativeAd ad) {
                        com.tormerio.app.analytics.Analytics.logEvent("FirstAd_Clicked");
                        com.tormerio.app.analytics.Analytics.logEvent("Ad_Clicked", "index", "first");
                        com.tormerio.app.analytics.Analytics.logEvent("Ad_Clicked", 0.0);
                    }

                    @Override
                    public void onNativeAdLoadSucceed(BaseNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdLoadFailed(BaseNativeAd ad, int error, String message) {
                    }
                });
                // Set a ad card1 for show
                firstAdCard.setAdData(firstAd);
                // Show ad card1
                fragmentManager.beginTransaction().add(R.id.ad_card_1, firstAdCard).commitAllowingStateLoss();
            } else {
                com.tormerio.app.analytics.Analytics.logEvent("Done_Ad_1_Request_Failure", "Network", SystemUtils.isNetworkConnected() ? "Yes" : "No");
                adCard1View.setVisibility(View.GONE);
            }
        } else {
            adCard1View.setVisibility(View.GONE);
        }
        // The charging card offers to turn the charging module on, so it is shown only while that
        // module is off and the remote switch allows it.
        boolean chargeCardEnabled = !ChargingModuleManager.isChargingModuleEnabled() && com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "ChargeLocker", "DoneCardSwitch"});
        boolean hasNews = NewsLoader.getInstance().hasCachedNews();
        boolean needShowRateCard = !BoostPrefs.isPremium();
        // do module card
        int cardHasShownCount = 0;
        boolean showAdCard2 = com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "AdModule", "AdSwitch", "DoneShowSecondADCard"});
        // adCardInterval counts every card that can be added below: modules, rate, charging and
        // news. The second ad therefore follows the last of them. For example, two primary cards,
        // one secondary, a rate card and news, with no charging card, give 5; news counts 1, the
        // loop adds four more, and the fifth add triggers loadSecondAd.
        int adCardInterval = primaryCards.size() + secondaryCards.size();
        if (needShowRateCard) {
            adCardInterval++;
        }
        if (chargeCardEnabled) {
            adCardInterval++;
        }
        if (hasNews) {
            adCardInterval++;
        }
        // With no cards at all, MAX_VALUE keeps the count from reaching the interval, so no second
        // ad is loaded here.
        if (adCardInterval == 0) {
            adCardInterval = Integer.MAX_VALUE;
        }
        if (hasNews) {
            fragmentManager.beginTransaction().add(R.id.news_fragment, newsCard).commitAllowingStateLoss();
            cardHasShownCount++;
            // If it's the time show ad second, then show it.
            if (showAdCard2 && cardHasShownCount >= adCardInterval) {
                // loadSecondAd returns true only when the pool was empty. In that case showAdCard2
                // stays on and each later card add retries. Once an ad is shown, or the switch is
                // off, it becomes false and no further attempts follow.
                showAdCard2 = loadSecondAd();
            }
        } else {
            rootView.findViewById(R.id.news_layout).setVisibility(View.GONE);
        }
        // Module cards and the rate card are placed only when at least one module card or the
        // charging card qualifies. Otherwise the module layout is hidden and no rate card is added
        // either.
        if (memoryEnabled || junkEnabled || batteryEnabled || cpuEnabled || stubbornJunkEnabled || chargeCardEnabled) {
            // The extra slot reserves a position for the rate card, and getIndex picks it at
            // random from 0..totalModules-1.
            int totalModules = primaryCards.size() + secondaryCards.size() + 1;
            // Alternation starts with a primary card when there are at least as many primaries as
            // secondaries. For example, primary [memory, CPU], secondary [junk] and getIndex 1
            // give memory, rate, junk, CPU.
            int maybeFirstShowPrimary = primaryCards.size() >= secondaryCards.size() ? 1 : 0;
            int getIndex = new Random(System.currentTimeMillis()).nextInt(totalModules);
            for (int i = 0, pIndex = 0, sIndex = 0, primaryTurn = maybeFirstShowPrimary; i < totalModules; i++) {
                // The rate slot leaves through continue before the turn flips, so it does not
                // disturb the alternation. For premium users the reserved slot is treated as a
                // normal turn; since there is one more slot than module cards, one pass finds both
                // lists empty and adds nothing.
                if (i == getIndex && needShowRateCard) {
                    fragmentManager.beginTransaction().add(R.id.module_fragment, rateCard).commitAllowingStateLoss();
                    cardHasShownCount++;
                    if (showAdCard2 && cardHasShownCount >= adCardInterval) {
                        showAdCard2 = loadSecondAd();
                    }
                    continue;
                }
                ModuleCard target = null;
                // When the list whose turn it is has run out, the other list supplies the card, so
                // every module card gets placed.
                if (primaryTurn != 0) {
                    // 这一次展示的是主卡
                    if (pIndex < primaryCards.size()) {
                        target = primaryCards.get(pIndex);
                        pIndex++;
                    } else if (sIndex < secondaryCards.size()) {
                        target = secondaryCards.get(sIndex);
                        sIndex++;
                    }
                } else {
                    // 这一次展示的是副卡
                    if (sIndex < secondaryCards.size()) {
                        target = secondaryCards.get(sIndex);
                        sIndex++;
                    } else if (pIndex < primaryCards.size()) {
                        target = primaryCards.get(pIndex);
                        pIndex++;
                    }
                }
                // The turn flips even on a pass that adds no card.
                primaryTurn = primaryTurn == 0 ? 1 : 0;
                if (target != null) {
                    fragmentManager.beginTransaction().add(R.id.module_fragment, target).commitAllowingStateLoss();
                    cardHasShownCount++;
                    Logger.debug("adCardInterval:" + adCardInterval + " cardHasShownCount:" + cardHasShownCount);
                    if (showAdCard2 && cardHasShownCount >= adCardInterval) {
                        showAdCard2 = loadSecondAd();
                    }
                }
            }
        } else {
            moduleLayoutView.setVisibility(View.GONE);
        }
        // The charging card is appended after the module cards in the same container. It adds to
        // the count only while a second ad is still pending.
        if (chargeCardEnabled) {
            // Just Show it.
            fragmentManager.beginTransaction().add(R.id.module_fragment, chargingCard).commitAllowingStateLoss();
            if (showAdCard2) {
                cardHasShownCount++;
                if (cardHasShownCount >= adCardInterval) {
                    showAdCard2 = loadSecondAd();
                }
            }
        }
        rootView.findViewById(R.id.info_layout).setVisibility(View.GONE);
        // With adCount 1, adFragIds is [1], so only cardFragments entry 1 + 3 - 1 = 3, the device
        // info card, is added.
        for (int fragId : adFragIds) {
            fragmentManager.beginTransaction().add(R.id.device_fragment, cardFragments.get(fragId + moduleCount - 1)).commitAllowingStateLoss();
        }
    }

    /**
     * Returns whether a later card add should try again: false when the remote switch is off or an
     * ad was shown, true when the pool had no ad. A shown ad goes into module_fragment after the
     * cards added so far.
     */
    private boolean loadSecondAd() {
        if (!com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "AdModule", "AdSwitch", "DoneShowSecondADCard"})) {
            return false;
        }
        List<BaseNativeAd> ads = ((MBApplication) getActivity().getApplication()).adPool.getAds(1);
        if (ads.isEmpty()) {
            com.tormerio.app.analytics.Analytics.logEvent("Done_Ad_2_Request_Failure", "Network", SystemUtils.isNetworkConnected() ? "Yes" : "No");
            return true; // Keep trying.
        } else {
            com.tormerio.app.analytics.Analytics.logEvent("Done_Ad_2_Request_Success", "Network", SystemUtils.isNetworkConnected() ? "Yes" : "No");
            showSecondAd(ads.get(0), R.id.module_fragment);
            return false;
        }
    }

    /**
     * Counts as visible only when the card was enabled in onCreate and the card reports its ad as
     * visible.
     */
    public boolean isMemoryCardVisible() {
        return memoryCard != null && memoryEnabled && memoryCard.isAdVisible();

    }

    public boolean isJunkCardVisible() {
        return junkCard != null && junkEnabled && junkCard.isAdVisible();
    }

    /**
     * Each block logs its events once, guarded by its flag. The first-ad viewed event is logged on
     * the first call regardless of visibility, while the full-view event waits for
     * isFirstAdVisible. The charging event is logged under the ChargeLocker category instead of
     * Ad.
     */
    public void trackViews() {
        if (!firstAdFullViewed && isFirstAdVisible()) {
            firstAdFullViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_FirstAd_Full_Viewed");
            com.tormerio.app.analytics.Analytics.endEvent("Ad_FirstAd_Full_Viewed");
            Analytics.logEvent("Ad", "FirstAd_Full_Viewed");
        }
        if (!firstAdViewed) {
            firstAdViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_FirstAd_Viewed");
            com.tormerio.app.analytics.Analytics.endEvent("Ad_FirstAd_Viewed");
            Analytics.logEvent("Ad", "FirstAd_Viewed");
        }
        if (!lastAdViewed && isSecondAdVisible()) {
            lastAdViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_LastAd_Viewed");
            com.tormerio.app.analytics.Analytics.endEvent("Ad_LastAd_Viewed");
            Analytics.logEvent("Ad", "LastAd_Viewed");
        }
        if (!cpuViewed && isCpuCardVisible()) {
            cpuViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_CPU_Viewed");
            Analytics.logEvent("Ad", "CPU_Viewed");
        }
        if (!stubbornJunkViewed && isStubbornJunkCardVisible()) {
            stubbornJunkViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Stubborn_Junk_Viewed");
            Analytics.logEvent("Ad", "Stubborn_Junk_Viewed");
        }
        if (!memoryViewed && isMemoryCardVisible()) {
            memoryViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Memory_Viewed");
            Analytics.logEvent("Ad", "Memory_Viewed");
        }
        if (!junkViewed && isJunkCardVisible()) {
            junkViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Junk_Viewed");
            Analytics.logEvent("Ad", "Junk_Viewed");
        }
        if (!batteryViewed && isBatteryCardVisible()) {
            batteryViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Battery_Viewed");
            Analytics.logEvent("Ad", "Battery_Viewed");
        }
        if (!infoCpuViewed && isInfoCpuVisible()) {
            infoCpuViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_InfoCPU_Viewed");
            Analytics.logEvent("Ad", "InfoCPU_Viewed");
        }
        if (!infoGpuViewed && isInfoGpuVisible()) {
            infoGpuViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_InfoGPU_Viewed");
            Analytics.logEvent("Ad", "InfoGPU_Viewed");
        }
        if (!infoBatteryViewed && isInfoBatteryVisible()) {
            infoBatteryViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_InfoBattery_Viewed");
            Analytics.logEvent("Ad", "InfoBattery_Viewed");
        }
        if (!deviceInfoViewed && isDeviceInfoVisible()) {
            deviceInfoViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_DeviceInfo_Viewed");
            Analytics.logEvent("Ad", "DeviceInfo_Viewed");
        }
        if (!chargeSwitchViewed && isChargingCardVisible()) {
            chargeSwitchViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_ChargeSwitch_Viewed");
            Analytics.logEvent("ChargeLocker", "Ad_ChargeSwitch_Viewed");
        }
        if (!rateViewed && isRateCardVisible()) {
            rateViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Rate_Viewed");
            Analytics.logEvent("Ad", "Ad_Rate_Viewed");
        }
        if (!newsViewed && isNewsCardVisible()) {
            newsViewed = true;
            com.tormerio.app.analytics.Analytics.logEvent("Ad_News_Viewed");
            Analytics.logEvent("Ad", "Ad_News_Viewed");
        }
    }

    private boolean isChargingCardVisible() {
        return chargingCard != null && chargingCard.isAdVisible();
    }

    private boolean isRateCardVisible() {
        return rateCard != null && rateCard.isAdVisible();
    }

    private boolean isNewsCardVisible() {
        return newsCard != null && newsCard.isAdVisible();
    }

    private boolean isStubbornJunkCardVisible() {
        return stubbornJunkCard != null && stubbornJunkEnabled && stubbornJunkCard.isAdVisible();
    }

    private boolean isCpuCardVisible() {
        return cpuCard != null && cpuEnabled && cpuCard.isAdVisible();
    }

    private boolean isBatteryCardVisible() {
        return batteryAdCard != null && batteryEnabled && batteryAdCard.isAdVisible();
    }

    /**
     * Index 0 of cardEnabled is the CPU info card's flag, and indices 1 to 3 in the next helpers
     * follow the order set in onCreate.
     */
    private boolean isInfoCpuVisible() {
        return cpuInfoCard != null && cardEnabled.get(0) && cpuInfoCard.isAdVisible();
    }

    private boolean isInfoGpuVisible() {
        return gpuInfoCard != null && cardEnabled.get(1) && gpuInfoCard.isAdVisible();
    }

    private boolean isInfoBatteryVisible() {
        return batteryInfoCard != null && cardEnabled.get(2) && batteryInfoCard.isAdVisible();
    }

    private boolean isDeviceInfoVisible() {
        return deviceInfoCard != null && cardEnabled.get(3) && deviceInfoCard.isAdVisible();
    }

    private boolean isFirstAdVisible() {
        return firstAdCard != null && firstAdCard.isAdVisible();
    }

    private boolean isSecondAdVisible() {
        return secondAdCard != null && secondAdCard.isAdVisible();
    }
}
