/*
 * Checks each mediation adapter's own rules without network or real ad SDK traffic: how adnetwork
 * error codes map to error codes, which states allow load and show, and when rewards fire.
 * Adapters that take injected dependencies get fakes that record into calls or hand back listeners
 * the test drives directly, and SDK callbacks are invoked by hand. The maio manager singleton is
 * reset before each test, so one test's fake and registered zones cannot reach another.
 */
package jp.lorlevik.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdVideoReward;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import net.nend.android.NendAdUserFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.lorlevik.Events;
import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.mediation.LorlevikRewardedVideoMaio.FailNotificationReasonExtend;
import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAdsListenerInterface;

/** The rules that the adapters rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
    /**
     * Record of what the fakes see; a test clears it when construction itself adds entries.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // maio() installs a manager into this static field, so each test must start without the
        // one from an earlier test.
        LorlevikRewardedVideoMaioManager.sInstance = null;
    }

    @Test
    public void appLovinMapsErrorCodes() {
        Events events = new Events();
        LorlevikRewardedVideoAppLovin adapter = new LorlevikRewardedVideoAppLovin(
                Map.of("zone", "zone1"), activity, false, false, events, null);
        // Four failure codes fed straight into the listener that the adapter hands to AppLovin.
        for (int code : new int[]{-6, -300, 204, -1}) {
            adapter.mAppLovinListener.failedToReceiveAd(code);
        }
        // -6 and -300 are expected as play failures, 204 as no ads, and any other code, here -1,
        // as a load failure; each entry ends with the raw code.
        assertEquals(List.of("onFailedToPlay VIDEO_PLAY_FAILED -6", "onFailedToPlay VIDEO_PLAY_FAILED -300",
                "onFailedToLoad NO_ADS 204", "onFailedToLoad LOAD_FAILED -1"), events.log);
        // After a failure, the adapter is not displayable.
        assertEquals(AdnetworkStatus.NOT_DISPLAYABLE, adapter.loadStatus());
        adapter.show(activity);
        // Showing the failed adapter adds a fifth entry, a play failure carrying -300.
        assertEquals("onFailedToPlay VIDEO_PLAY_FAILED -300", events.log.get(4));
    }

    @Test
    public void appLovinConsentIsNeverResetToFalse() {
        LorlevikRewardedVideoAppLovinManager manager = new LorlevikRewardedVideoAppLovinManager(
                new LorlevikRewardedVideoAppLovinManager.IDependency() {
                    @Override
                    public void setHasUserConsent(Context context, boolean hasUserConsent) {
                        calls.add("consent " + hasUserConsent);
                    }

                    @Override
                    public void setIsAgeRestrictedUser(Context context, boolean isAgeRestrictedUser) {
                        calls.add("ageRestricted " + isAgeRestrictedUser);
                    }

                    @Override
                    public void logDebug(String message) {
                        calls.add("log");
                    }
                });
        manager.setUnderAgeOfConsentIfCan(activity, false);
        manager.setUnderAgeOfConsentIfCan(activity, true);
        manager.setUnderAgeOfConsentIfCan(activity, false);
        manager.setChildDirectedTreatmentRequired(activity, true);
        manager.setChildDirectedTreatmentRequired(activity, false);
        // Five calls give four records. Consent is expected to be set to false once, a later call
        // only logs, and child-directed changes pass straight to the age-restricted flag both
        // ways.
        assertEquals(List.of("consent false", "log", "ageRestricted true", "ageRestricted false"), calls);
    }

    /** FIVE's own dependencies, with a reward whose player state the test sets. */
    private LorlevikRewardedVideoFive five(Events events, FiveAdState[] state) {
        // The dependencies fix SDK version 1 and no child-directed treatment, route warnings into
        // calls, and use the real FIVE initialization.
        return new LorlevikRewardedVideoFive(Map.of("app_id", "app", "slot_id", "slot"), activity, false, false, events, null,
                new LorlevikRewardedVideoFive.IDependencies() {
                    public int getSdkVersion() {
                        return 1;
                    }

                    public boolean isChildDirectedTreatmentRequired(LorlevikAdRequestTargeting targeting) {
                        return false;
                    }

                    public boolean isInitialized() {
                        return FiveAd.isInitialized();
                    }

                    public void logWarn(String msg) {
                        calls.add(msg);
                    }

                    public FiveAdConfig createAdConfig(String applicationId) {
                        return new FiveAdConfig(applicationId);
                    }

                    public void initializeAd(Activity activity, FiveAdConfig adConfig) {
                        FiveAd.initialize(activity, adConfig);
                    }

                    public FiveAdVideoReward createReward(Activity activity, String slotId) {
                        return new FiveAdVideoReward(activity, slotId) {
                            @Override
                            public FiveAdState getState() {
                                // Returns the test's state once state[0] is set; until then, the
                                // reward's own state is used.
                                return state[0] != null ? state[0] : super.getState();
                            }
                        };
                    }
                });
    }

    @Test
    public void fiveStatusMachine() throws Exception {
        Events early = new Events();
        LorlevikRewardedVideoFive unloaded = five(early, new FiveAdState[1]);
        // Cleared after construction, so only the warnings from show and load are compared.
        calls.clear();
        unloaded.show(activity);
        // Showing before any load reports ILLEGAL_STATE with no adnetwork code.
        assertEquals(List.of("onFailedToPlay ILLEGAL_STATE null"), early.log);
        unloaded.load(Map.of(), activity);
        // The test expects a load after that failed show only to warn "load already fired" and to
        // leave the adapter NOT_DISPLAYABLE.
        assertEquals(AdnetworkStatus.NOT_DISPLAYABLE, unloaded.loadStatus());
        assertEquals(List.of("LorlevikRewardedVideoFive#load already fired."), calls);

        Events events = new Events();
        FiveAdState[] state = new FiveAdState[1];
        LorlevikRewardedVideoFive adapter = five(events, state);
        calls.clear();
        adapter.load(Map.of(), activity);
        // A second load only warns, so onLoaded is reported once.
        adapter.load(Map.of(), activity);
        events.await("onLoaded");
        assertEquals(List.of("LorlevikRewardedVideoFive#load already fired."), calls);
        state[0] = FiveAdState.ERROR;
        // With the player reporting ERROR, closing is expected to give a play failure with ERROR's
        // int code instead of onClosed, and the adapter becomes not displayable.
        adapter.onClose();
        events.await("onLoaded", "onFailedToPlay VIDEO_PLAY_FAILED " + FiveAdState.ERROR.toInt());
        assertEquals(AdnetworkStatus.NOT_DISPLAYABLE, adapter.loadStatus());
    }

    /** A maio manager over the test's own SDK calls; the zones that can show are in canShow. */
    private MaioAdsFake maio() {
        MaioAdsFake fake = new MaioAdsFake();
        LorlevikRewardedVideoMaioManager.sInstance = new LorlevikRewardedVideoMaioManager(fake);
        return fake;
    }

    /**
     * Keeps the listener passed to init and counts init calls; canShow answers from the test's
     * list, and show does nothing.
     */
    private static class MaioAdsFake implements LorlevikRewardedVideoMaioManager.IDependency {
        final List<String> canShow = new ArrayList<>();
        MaioAdsListenerInterface listener;
        int inits;

        public void setAdTestMode(boolean adTestMode) {
        }

        public void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
            this.listener = listener;
            inits++;
        }

        public boolean canShow(String zoneId) {
            return canShow.contains(zoneId);
        }

        public void show(String zoneId) {
        }

        public String getSdkVersion() {
            return "";
        }
    }

    private LorlevikRewardedVideoMaio maioAdapter(String media, String zone, Events events) {
        return new LorlevikRewardedVideoMaio(Map.of("media_id", media, "zone_id", zone), activity, false, false, events, null);
    }

    @Test
    public void maioManagerAnswersFirstLoadFromInitAndLaterLoadsFromCanShow() {
        MaioAdsFake fake = maio();
        Events first = new Events();
        // The first load of a media id initializes maio, and onLoaded is expected only once the
        // SDK reports that the zone can show.
        maioAdapter("media", "zone1", first).load(null, activity);
        assertEquals(List.of(), first.log);
        fake.listener.onChangedCanShow("zone1", true);
        assertEquals(List.of("onLoaded"), first.log);

        Events ready = new Events();
        fake.canShow.add("zone2");
        // A zone that can already show loads at once, without another init.
        maioAdapter("media", "zone2", ready).load(null, activity);
        assertEquals(List.of("onLoaded"), ready.log);

        Events notReady = new Events();
        maioAdapter("media", "zone3", notReady).load(null, activity);
        fake.listener.onOpenAd("zone3");
        maioAdapter("media", "zone3", new Events()).load(null, activity);
        // notReady ends with exactly one failure, LOAD_FAILED NOT_LOADED; neither the later
        // onOpenAd for zone3 nor a second zone3 adapter adds to it, and init runs only once across
        // all these loads.
        assertEquals(List.of("onFailedToLoad LOAD_FAILED NOT_LOADED"), notReady.log);
        assertEquals(1, fake.inits);
    }

    @Test
    public void maioFailuresDeregisterAndAnEmptyMediaFailsOnlyItsZone() {
        MaioAdsFake fake = maio();
        Events one = new Events();
        Events two = new Events();
        // Constructed but never loaded, so it gets no callback from the failure of zone2.
        maioAdapter("media", "zone1", one);
        // An empty media id fails only this adapter, with INVALID_ARGUMENT, and maio is never
        // initialized.
        maioAdapter("", "zone2", two).load(null, activity);
        assertEquals(List.of(), one.log);
        assertEquals(List.of("onFailedToLoad LOAD_FAILED INVALID_ARGUMENT"), two.log);
        assertEquals(0, fake.inits);

        Events stockOut = new Events();
        maioAdapter("media", "zone3", stockOut).load(null, activity);
        fake.listener.onFailed(FailNotificationReason.AD_STOCK_OUT, "zone3");
        // After the stock-out failure, the zone's adapter is expected to be deregistered, so a
        // later can-show change brings no onLoaded.
        fake.listener.onChangedCanShow("zone3", true);
        assertEquals(List.of("onFailedToLoad NO_ADS AD_STOCK_OUT"), stockOut.log);

        Events video = new Events();
        LorlevikRewardedVideoMaio shown = maioAdapter("media", "zone4", video);
        shown.show(activity);
        // Showing an adapter that never loaded gives one VIDEO play failure, and the second show
        // adds nothing.
        shown.show(activity);
        assertEquals(List.of("onFailedToPlay VIDEO_PLAY_FAILED " + FailNotificationReasonExtend.VIDEO), video.log);
    }

    @Test
    public void nendMapsLoadErrorsAndBuildsTheUserFeature() {
        Events events = new Events();
        LorlevikRewardedVideoNend adapter = new LorlevikRewardedVideoNend(
                Map.of("spot_id", "1", "api_key", "key"), activity, false, false, events, null);
        // Load errors fed to the Nend listener: 204 maps to NO_ADS, and other codes, such as 500,
        // to LOAD_FAILED.
        adapter.new NendRewardedVideoListener().onFailedToLoad(null, 204);
        adapter.new NendRewardedVideoListener().onFailedToLoad(null, 500);
        // Showing this adapter, which never loaded, reports VIDEO_PLAY_FAILED with PLAY_FAILED as
        // the adnetwork code.
        adapter.show(activity);
        assertEquals(List.of("onFailedToLoad NO_ADS 204", "onFailedToLoad LOAD_FAILED 500",
                "onFailedToPlay VIDEO_PLAY_FAILED PLAY_FAILED"), events.log);

        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.FEMALE);
        targeting.setAge(30);
        targeting.setBirthday(new GregorianCalendar(1990, Calendar.MARCH, 15).getTime());
        NendAdUserFeature feature = LorlevikRewardedVideoNend.getNendAdUserFeature(targeting);
        assertEquals(NendAdUserFeature.Gender.FEMALE, feature.gender);
        assertEquals(Integer.valueOf(30), feature.age);
        // The birthday becomes year, month and day with a 1-based month: March gives 3, although
        // Calendar.MARCH is 2.
        assertEquals(List.of(1990, 3, 15), List.of(feature.birthday[0], feature.birthday[1], feature.birthday[2]));

        targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.OTHER);
        // OTHER has no Nend gender, so gender is null; null targeting gives no feature at all.
        assertNull(LorlevikRewardedVideoNend.getNendAdUserFeature(targeting).gender);
        assertNull(LorlevikRewardedVideoNend.getNendAdUserFeature(null));
    }

    /** Unity Ads adapters over one status manager and the test's own SDK calls, run at once. */
    private LorlevikRewardedVideoUnityAds unity(UnityAdsInitializationStatusManager status, String placement, Events events) {
        // The last argument runs each task at once on the calling thread, so effects are seen
        // synchronously.
        return new LorlevikRewardedVideoUnityAds(Map.of(), activity, false, false, events, null, status,
                new LorlevikRewardedVideoUnityAds.IUnityAds() {
                    public void initialize(Context context, String gameId, boolean isTestMode, IUnityAdsInitializationListener listener) {
                        calls.add("initialize " + gameId);
                    }

                    public void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
                    }

                    public void load(String placementId, IUnityAdsLoadListener listener) {
                        calls.add("load " + placementId);
                    }
                }, Runnable::run);
    }

    private static Map<String, String> placement(String id) {
        return Map.of("game_id", "game", "placement_id", id);
    }

    @Test
    public void unityAdsQueuesLoadsWhileInitializing() {
        UnityAdsInitializationStatusManager status = new UnityAdsInitializationStatusManager();
        LorlevikRewardedVideoUnityAds first = unity(status, "p1", new Events());
        first.load(placement("p1"), activity);
        unity(status, "p2", new Events()).load(placement("p2"), activity);
        // While the first init is pending, the second load only waits, and no second initialize is
        // called.
        assertEquals(List.of("initialize game"), calls);
        first.onInitializationComplete();
        unity(status, "p3", new Events()).load(placement("p3"), activity);
        // Completing init runs the waiting loads in order, and later loads go straight to load.
        assertEquals(List.of("initialize game", "load p1", "load p2", "load p3"), calls);
    }

    @Test
    public void unityAdsFailsEveryLoadAfterAFailedInit() {
        UnityAdsInitializationStatusManager status = new UnityAdsInitializationStatusManager();
        Events waiting = new Events();
        LorlevikRewardedVideoUnityAds first = unity(status, "p1", new Events());
        first.load(placement("p1"), activity);
        unity(status, "p2", waiting).load(placement("p2"), activity);
        first.onInitializationFailed(UnityAds.UnityAdsInitializationError.INVALID_ARGUMENT, "bad game");
        Events later = new Events();
        unity(status, "p3", later).load(placement("p3"), activity);
        assertEquals(List.of("onFailedToLoad LOAD_FAILED INVALID_ARGUMENT"), waiting.log);
        assertEquals(List.of("onFailedToLoad LOAD_FAILED INVALID_ARGUMENT"), later.log);
        // A failed init fails the waiting load and every later load with its error name, and
        // initialize is not tried again.
        assertEquals(List.of("initialize game"), calls);
    }

    @Test
    public void skippedVideosAreNotRewarded() throws Exception {
        Events unityEvents = new Events();
        LorlevikRewardedVideoUnityAds unityAds = unity(new UnityAdsInitializationStatusManager(), "p1", unityEvents);
        unityAds.onUnityAdsShowComplete("p1", UnityAds.UnityAdsShowCompletionState.SKIPPED);
        unityAds.onUnityAdsShowComplete("p1", UnityAds.UnityAdsShowCompletionState.COMPLETED);
        // A skipped show only closes, while a completed show rewards before closing.
        assertEquals(List.of("onClosed", "onShouldReward", "onClosed"), unityEvents.log);

        MaioAdsFake fake = maio();
        Events maioEvents = new Events();
        maioAdapter("media", "zone1", maioEvents).load(null, activity);
        fake.listener.onFinishedAd(10, true, 30, "zone1");
        fake.listener.onFinishedAd(30, false, 30, "zone1");
        // The finish marked as skipped gives nothing, and the one not skipped rewards; neither
        // finish reports onClosed.
        assertEquals(List.of("onShouldReward"), maioEvents.log);

        Events fiveEvents = new Events();
        LorlevikRewardedVideoFive five = five(fiveEvents, new FiveAdState[1]);
        five.load(Map.of(), activity);
        fiveEvents.await("onLoaded");
        five.onClose();
        // Closing FIVE, with no player state set by the test, reports onClosed without a reward.
        assertEquals(List.of("onLoaded", "onClosed"), fiveEvents.log);
    }

    @Test
    public void childDirectedTargetingIsRefused() {
        LorlevikAdRequestTargeting child = new LorlevikAdRequestTargeting();
        // With this configuration, FIVE is expected to throw at construction, and maio and Nend to
        // fail at load.
        child.setChildDirectedConfigs(new ChildDirectedConfigs(false, true));
        AdnetworkCreativeParseException five = assertThrows(AdnetworkCreativeParseException.class, () ->
                new LorlevikRewardedVideoFive(Map.of("app_id", "a", "slot_id", "s"), activity, false, false, new Events(), child));
        assertEquals(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, five.getErrorCode());

        Events events = new Events();
        new LorlevikRewardedVideoMaio(Map.of("media_id", "m", "zone_id", "z"), activity, false, false, events, child)
                .load(null, activity);
        Map<String, String> nend = Map.of("spot_id", "1", "api_key", "k");
        new LorlevikRewardedVideoNend(nend, activity, false, false, events, child).load(nend, activity);
        // Both load failures carry a null adnetwork code, and only maio and Nend report to events.
        assertEquals(List.of("onFailedToLoad NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY null",
                "onFailedToLoad NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY null"), events.log);
    }

    @Test
    public void adSizeFromId() {
        assertEquals(LorlevikAdSize.BANNER, LorlevikAdSize.fromId("320x50"));
        assertEquals(LorlevikAdSize.MEDIUM_RECTANGLE, LorlevikAdSize.fromId("MEDIUM_RECTANGLE"));
        // fromId accepts a size string or a constant's name; an unknown size gives null instead of
        // throwing.
        assertNull(LorlevikAdSize.fromId("320x51"));
    }
}
