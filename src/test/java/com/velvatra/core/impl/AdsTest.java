package com.velvatra.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvatra.TestSupport;
import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAd;
import com.velvatra.splash.api.MCAppOpenAdListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad objects through AdWrapper, the engine and the MAX adapter, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    Activity activity;
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<MCInitResult> init = new AtomicReference<>();
        VELVATRA.init(activity, "demo-app", "demo-key", init::set);
        assertTrue(TestSupport.waitFor(() -> init.get() != null, 5000));
    }

    /** Records every callback as "name unit-id" (or the error code). */
    class Recorder implements MCRewardedAdListener, MCAppOpenAdListener, MCAdViewAdListener, MCAdRevenueListener {
        MCAdInfo loaded;
        MCError error;

        void add(String name, MCAdInfo info) {
            events.add(name + " " + info.getMediationPlacementId());
        }

        @Override public void onAdLoaded(MCAdInfo info) { loaded = info; add("loaded", info); }
        @Override public void onAdLoadFailed(MCError e) { error = e; events.add("failed " + e.getCode()); }
        @Override public void onAdDisplayed(MCAdInfo info) { add("displayed", info); }
        @Override public void onAdDisplayFailed(MCAdInfo info, MCError e) { events.add("display failed " + e.getCode()); }
        @Override public void onAdClicked(MCAdInfo info) { add("clicked", info); }
        @Override public void onAdHidden(MCAdInfo info) { add("hidden", info); }
        @Override public void onAdRevenuePaid(MCAdInfo info) { events.add("revenue " + info.getRevenue()); }
        @Override public void onUserRewarded(MCAdInfo info, MCReward r) { events.add("reward " + r.getLabel() + " " + r.getAmount()); }
        @Override public void onUserRewardFailed(MCAdInfo info) { }
        @Override public void onRewardedVideoStarted(MCAdInfo info) { }
        @Override public void onRewardedVideoCompleted(MCAdInfo info) { }
        @Override public void onAdLoadTimeout() { events.add("timeout"); }
        @Override public void onAdExpanded(MCAdInfo info) { }
        @Override public void onAdCollapsed(MCAdInfo info) { }
    }

    @Test
    public void interstitialLoadsDownTheWaterfallShowsAndHides() throws Exception {
        MCInterstitialAd ad = new MCInterstitialAd(activity, "inter_main");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.setRevenueListener(recorder);
        assertFalse(ad.isReady());
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> recorder.loaded != null, 5000));
        assertEquals("max-inter-a", recorder.loaded.getMediationPlacementId());
        assertEquals(1, recorder.loaded.getMediationId());
        assertEquals("AppLovin", recorder.loaded.getNetworkFirmName());
        assertEquals(MCAdFormat.INTERSTITIAL, recorder.loaded.getFormat());
        assertTrue(ad.isReady());

        ad.showAd(activity, Collections.<String, Object>singletonMap("extra_placement_scenario_id", "level_end"));
        assertTrue(TestSupport.waitFor(() -> events.contains("hidden max-inter-a"), 5000));
        assertEquals(List.of("loaded max-inter-a", "displayed max-inter-a", "revenue 0.0125", "hidden max-inter-a"), events);
        assertEquals("level_end", recorder.loaded.getScenarioId());
        assertFalse(ad.isReady());
        ad.showAd(activity, null);
        assertTrue(TestSupport.waitFor(() -> events.contains("display failed " + MCError.NOT_READY), 1000));
    }

    @Test
    public void rewardedAdGrantsItsReward() throws Exception {
        MCRewardedAd ad = new MCRewardedAd(activity, "reward_main");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.loadAd();
        assertTrue(TestSupport.waitFor(ad::isReady, 5000));
        ad.showAd(activity, null);
        assertTrue(TestSupport.waitFor(() -> events.contains("hidden max-reward-a"), 5000));
        assertTrue(events.indexOf("reward coins 10") < events.indexOf("hidden max-reward-a"));
    }

    @Test
    public void appOpenLoadOutlastingItsTimeoutReportsIt() throws Exception {
        MCAppOpenAd ad = new MCAppOpenAd(activity, "open_slow", 1);
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> events.contains("timeout"), 5000));
        assertNull(recorder.loaded);
        assertTrue(TestSupport.waitFor(() -> recorder.loaded != null, 5000));
    }

    @Test
    public void bannerShowsInItsViewAndRefreshes() throws Exception {
        MCAdView view = new MCAdView("banner_main", MCAdFormat.BANNER, activity);
        activity.addContentView(view, new FrameLayout.LayoutParams(320, 50));
        Recorder recorder = new Recorder();
        view.setListener(recorder);
        view.loadAd();
        assertTrue(TestSupport.waitFor(() -> events.contains("displayed max-banner-a"), 5000));
        assertEquals("max-banner-a #1", ((TextView) ((FrameLayout) view.getChildAt(0)).getChildAt(0)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        assertTrue(TestSupport.waitFor(() -> events.stream().filter("loaded max-banner-a"::equals).count() == 2, 5000));

        view.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, events.stream().filter("loaded max-banner-a"::equals).count());
        view.destroy();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void everyUnitFailingGivesEachUnitsErrorInOrder() throws Exception {
        MCInterstitialAd ad = new MCInterstitialAd(activity, "inter_nofill");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> recorder.error != null, 5000));
        assertEquals(MCError.NO_FILL, recorder.error.getCode());
        assertEquals(List.of("max-nofill-1", "max-nofill-2"), new ArrayList<>(recorder.error.getAdapterErrorMap().keySet()));
        assertEquals(204, recorder.error.getAdapterErrorMap().get("max-nofill-1").getMediatedNetworkErrorCode());
        assertNotNull(recorder.error.getAdapterErrorMap().get("max-nofill-2").getOriginError());
    }

    @Test
    public void placementMissingFromTheStrategyFails() throws Exception {
        MCInterstitialAd ad = new MCInterstitialAd(activity, "no_such_placement");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> recorder.error != null, 5000));
        assertEquals(MCError.PLACEMENT_NOT_FOUND, recorder.error.getCode());
        assertFalse(ad.isReady());
    }
}
