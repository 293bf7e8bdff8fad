/*
 * Drives MCUnityPlugin's static entry points as Unity would and checks its two outputs. Events for
 * Unity are printed to stdout as "[unity] VelvaTraCallbacks.ForwardEvent {json}"; a swapped
 * System.out parses these into unity. The JSON strings passed to the background callback of
 * initializeSdk go into background. setUp resets the plugin's private static init flags and ad
 * manager by reflection, because they would otherwise outlive a test, and sets
 * UnityPlayer.currentActivity. tearDown restores stdout. Most tests call initialize() first and
 * then look events up by their "name".
 */
package com.velvatra.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.unity3d.player.UnityPlayer;
import com.velvatra.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Unity jobs through MCUnityPlugin, read from what Unity and the background callback got. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    /**
     * Every Unity event is stored as parsed JSON. Events are later matched on their "name" field.
     */
    final List<JSONObject> unity = Collections.synchronizedList(new ArrayList<JSONObject>());
    final List<JSONObject> background = Collections.synchronizedList(new ArrayList<JSONObject>());
    PrintStream out;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.server();
        // These statics keep their values across tests. The booleans return to false and
        // sAdManager to null, so each test sees an uninitialized plugin.
        for (String name : new String[]{"sIsPluginInitialized", "sIsSdkInitialized", "sAdManager"}) {
            Field f = MCUnityPlugin.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is the activity whose decor view the banner test searches for the
        // network view.
        UnityPlayer.currentActivity = activity;
        out = System.out;
        // The stream is created with autoflush, so every println calls flush and the line is
        // parsed straight away. reset() then empties the buffer so the same text is not parsed
        // twice.
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString().split("\n")) {
                    // Other output is ignored, and a line whose JSON fails to parse is dropped.
                    if (line.startsWith("[unity] VelvaTraCallbacks.ForwardEvent ")) {
                        try {
                            unity.add(new JSONObject(line.substring(line.indexOf('{'))));
                        } catch (Exception ignored) {
                        }
                    }
                }
                reset();
            }
        }, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    List<String> names() {
        // Streams over a synchronized list do not take its lock, so the list is locked explicitly
        // while it is copied.
        synchronized (unity) {
            return unity.stream().map(e -> e.optString("name")).collect(Collectors.toList());
        }
    }

    /**
     * Returns the first event with that name, or null; callers wait for a non-null result before
     * reading fields from it.
     */
    JSONObject event(String name) {
        synchronized (unity) {
            return unity.stream().filter(e -> name.equals(e.optString("name"))).findFirst().orElse(null);
        }
    }

    void initialize() throws Exception {
        // The background callback receives each event as a JSON string; unparsable ones are
        // dropped.
        MCUnityPlugin.initializeSdk("demo-app", "demo-key", msg -> {
            try {
                background.add(new JSONObject(msg));
            } catch (Exception ignored) {
            }
        });
        assertTrue(TestSupport.waitFor(MCUnityPlugin::isInitialized, 5000));
    }

    @Test
    public void callsBeforeInitializeSdkAreRefused() {
        // Before initializeSdk, queries answer with neutral values: false, "{}" and "".
        assertFalse(MCUnityPlugin.isInterstitialReady("inter_main"));
        assertEquals("{}", MCUnityPlugin.checkRewardedAdStatus("reward_main"));
        assertEquals("", MCUnityPlugin.getSdkConfiguration());
        assertEquals("", MCUnityPlugin.getBannerLayout("banner_main"));
    }

    @Test
    public void isMutedIsFalseUntilSetMuted() {
        // Mute state needs no initialization: it starts false and follows setMuted.
        assertFalse(MCUnityPlugin.isMuted());
        MCUnityPlugin.setMuted(true);
        assertTrue(MCUnityPlugin.isMuted());
    }

    @Test
    public void initializeSdkSendsTheInitializedEvent() throws Exception {
        initialize();
        assertTrue(TestSupport.waitFor(() -> event("OnSdkInitializedEvent") != null, 2000));
        JSONObject init = event("OnSdkInitializedEvent");
        // The init event reports mediation 1 as successful and the country US, and
        // getSdkConfiguration returns the same JSON text.
        assertEquals(1, init.getJSONArray("successMediationList").getInt(0));
        assertEquals("US", init.getString("countryCode"));
        assertEquals(init.toString(), MCUnityPlugin.getSdkConfiguration());
    }

    @Test
    public void interstitialEventsReachUnityAndTheBackgroundCallback() throws Exception {
        initialize();
        MCUnityPlugin.loadInterstitial("inter_main");
        assertTrue(TestSupport.waitFor(() -> MCUnityPlugin.isInterstitialReady("inter_main"), 5000));
        MCUnityPlugin.showInterstitial("inter_main", "level_end", "c1");
        assertTrue(TestSupport.waitFor(() -> event("OnInterstitialHiddenEvent") != null, 5000));
        assertEquals("max-inter-a", event("OnInterstitialLoadedEvent").getString("mediationPlacementId"));
        List<String> bg = background.stream().map(e -> e.optString("name")).collect(Collectors.toList());
        // The background callback gets only the displayed and revenue events, in that order, while
        // Unity also gets the loaded and hidden ones. The show's placement "level_end" and the
        // revenue "0.0125" are passed through as strings.
        assertEquals(List.of("OnInterstitialDisplayedEvent", "OnInterstitialAdRevenuePaidEvent"), bg);
        assertEquals("level_end", background.get(0).getString("placement"));
        assertEquals("0.0125", background.get(1).getString("revenue"));

        // An unknown ad unit produces a load-failed event and never becomes ready.
        MCUnityPlugin.loadInterstitial("no_such_unit");
        assertTrue(TestSupport.waitFor(() -> event("OnInterstitialLoadFailedEvent") != null, 5000));
        assertFalse(MCUnityPlugin.isInterstitialReady("no_such_unit"));
    }

    @Test
    public void rewardedAdSendsItsReward() throws Exception {
        initialize();
        MCUnityPlugin.loadRewardedAd("reward_main");
        assertTrue(TestSupport.waitFor(() -> MCUnityPlugin.isRewardedAdReady("reward_main"), 5000));
        MCUnityPlugin.showRewardedAd("reward_main", null, null);
        // The backend's rewarded unit carries the label "coins" and the amount "10".
        assertTrue(TestSupport.waitFor(() -> event("OnRewardedAdReceivedRewardEvent") != null, 5000));
        assertEquals("coins", event("OnRewardedAdReceivedRewardEvent").getString("rewardLabel"));
        assertEquals("10", event("OnRewardedAdReceivedRewardEvent").getString("rewardAmount"));
    }

    @Test
    public void appOpenLoadOutlastingItsTimeoutSendsTheTimeoutEvent() throws Exception {
        initialize();
        // A timeout of 1 is shorter than open_slow's load, so the timeout event names the unit
        // while it is not yet ready.
        MCUnityPlugin.loadAppOpenAd("open_slow", 1);
        assertTrue(TestSupport.waitFor(() -> event("OnAppOpenAdLoadTimeoutEvent") != null, 5000));
        assertEquals("open_slow", event("OnAppOpenAdLoadTimeoutEvent").getString("adUnitId"));
        assertFalse(MCUnityPlugin.isAppOpenAdReady("open_slow"));
    }

    @Test
    public void bannerIsCreatedShownPlacedTappedAndDestroyed() throws Exception {
        initialize();
        MCUnityPlugin.createBanner("banner_main", "bottom_center");
        assertTrue(TestSupport.waitFor(() -> event("OnBannerAdLoadedEvent") != null, 5000));
        MCUnityPlugin.showBanner("banner_main");
        // The always-false condition acts as a 300 ms pause so the banner can be laid out.
        TestSupport.waitFor(() -> false, 300);
        JSONObject layout = new JSONObject(MCUnityPlugin.getBannerLayout("banner_main"));
        assertEquals("50", layout.getString("height"));
        // A bottom-centred banner 50 high reports origin_y 420, which is 470 minus its height.
        assertEquals(String.valueOf(470 - 50), layout.getString("origin_y"));

        networkView(UnityPlayer.currentActivity.getWindow().getDecorView()).performClick();
        // Unity's events go through a thread pool, so they may arrive in another order
        List<String> tap = List.of("OnBannerAdClickedEvent", "OnBannerAdCollapsedEvent", "OnBannerAdExpandedEvent");
        // The three tap events travel on a thread pool, so the test first waits until all of them
        // arrive. The tap list is already in alphabetical order, so the sorted names must equal it
        // exactly.
        assertTrue(TestSupport.waitFor(() -> names().stream().filter(tap::contains).count() == 3, 2000));
        assertEquals(tap, names().stream().filter(tap::contains).sorted().collect(Collectors.toList()));
        for (String name : tap) assertEquals("banner_main", event(name).getString("adUnitId"));

        MCUnityPlugin.destroyBanner("banner_main");
        TestSupport.waitFor(() -> false, 300);
        // Once the banner is destroyed, its layout query returns "" again, as it did before
        // initialization.
        assertEquals("", MCUnityPlugin.getBannerLayout("banner_main"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void adaptiveBannerSwitchedOffBeforeCreateStaysOff() throws Exception {
        initialize();
        MCUnityPlugin.setBannerExtraParameter("banner_main", "adaptive_banner", "false");
        MCUnityPlugin.createBanner("banner_main", "bottom_center");
        assertTrue(TestSupport.waitFor(() -> event("OnBannerAdLoadedEvent") != null, 5000));
        MCUnityPlugin.showBanner("banner_main");
        TestSupport.waitFor(() -> false, 300);
        assertEquals("50", new JSONObject(MCUnityPlugin.getBannerLayout("banner_main")).getString("height"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletLeaderSendsBannerEvents() throws Exception {
        initialize();
        MCUnityPlugin.createBanner("banner_main", "bottom_center");
        assertTrue(TestSupport.waitFor(() -> event("OnBannerAdLoadFinishedEvent") != null && event("OnBannerAdDisplayedEvent") != null, 5000));
        assertEquals("LEADER", event("OnBannerAdLoadedEvent").getString("format"));
    }

    /** The first MaxAdView in the view tree under view, or null. */
    static View networkView(View view) {
        if (view instanceof MaxAdView) return view;
        // Depth-first search in child order. The instanceof check in the loop condition skips
        // views that are not groups, and the first match found anywhere below is returned at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = networkView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void smartCacheEventsCarryTheirFormatKey() throws Exception {
        initialize();
        // The smart cache path is used without an ad unit id, and each of its events carries
        // smartCacheFormatKey "1" for rewarded.
        MCUnityPlugin.smartLoadRewardedAd();
        assertTrue(TestSupport.waitFor(MCUnityPlugin::smartIsRewardedAdReady, 5000));
        MCUnityPlugin.smartShowRewardedAd("menu");
        assertTrue(TestSupport.waitFor(() -> event("OnSmartCacheDidHideAd") != null, 5000));
        for (String name : List.of("OnSmartCacheDidLoadAd", "OnSmartCacheDidAdLoadFinished", "OnSmartCacheDidDisplayAd",
                "OnSmartCacheDidRewardUserForAd", "OnSmartCacheDidHideAd")) {
            assertEquals(name, "1", event(name).getString("smartCacheFormatKey"));
        }
    }
}
