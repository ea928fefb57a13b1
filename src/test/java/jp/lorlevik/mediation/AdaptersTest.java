/*
 * Runs each rewarded-video adapter through two full plays on different ids, then through one bad
 * configuration, under Robolectric. A Build lambda wraps the adapter's six-argument constructor,
 * so the shared helpers can create a fresh adapter with its own Events recorder for every run.
 * loadAndShow loads, waits for onLoaded, then shows and waits for the played sequence. A bad
 * configuration is checked in one of two ways: either the constructor throws, or the load reports
 * onFailedToLoad through Events.
 */
package jp.lorlevik.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import jp.lorlevik.Events;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;

/** Each adapter, built through its public 6-argument constructor, on its ad network's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * These are the callbacks that a complete play must produce, from load through reward to
     * close. loadAndShow awaits them after the show.
     */
    private static final String[] PLAYED = {"onLoaded", "onOpened", "onStarted", "onShouldReward", "onClosed"};

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears static state that would otherwise carry over between tests: the maio manager
        // singleton and the recorded Unity Ads initialization status.
        LorlevikRewardedVideoMaioManager.sInstance = null;
        UnityAdsInitializationStatusManager.getInstance().setStatus(UnityAdsInitializationStatusManager.Status.NOT_INITIALIZED);
    }

    /**
     * Lets the helpers build a fresh adapter with each run's params and event recorder, since the
     * constructor takes both.
     */
    private interface Build {
        LorlevikRewardedVideoCustomEvent build(Map<String, String> params, Events events);
    }

    private static Events loadAndShow(Build build, Map<String, String> params, Activity activity) throws Exception {
        Events events = new Events();
        LorlevikRewardedVideoCustomEvent adapter = build.build(params, events);
        adapter.load(params, activity);
        // In the stubs, a show that runs before the load's posted callback has run finds no ad
        // ready, so the show must wait for onLoaded.
        events.await("onLoaded");
        adapter.show(activity);
        events.await(PLAYED);
        return events;
    }

    private void playsOnTwoIds(Build build, Map<String, String> first, Map<String, String> second) throws Exception {
        loadAndShow(build, first, activity);
        // The second run starts with the SDK state that the first run left behind, such as the
        // per-key AppLovinSdk instance, FiveAd's initialized flag and UnityAds' initialized flag.
        loadAndShow(build, second, activity);
    }

    private void failsInvalidArgument(Build build, Map<String, String> params) throws Exception {
        Events events = new Events();
        build.build(params, events).load(params, activity);
        // Here the constructor accepts the params, and the bad value shows up only as a load
        // failure.
        events.await("onFailedToLoad LOAD_FAILED INVALID_ARGUMENT");
    }

    @Test
    public void appLovinPlaysAndRefusesAnEmptyZone() throws Exception {
        Build build = (params, events) -> new LorlevikRewardedVideoAppLovin(params, activity, true, false, events, null);
        playsOnTwoIds(build, Map.of("zone", "zone1", "sdk_key", "key"), Map.of("zone", "zone2", "sdk_key", "key"));
        // An empty zone is rejected by the constructor itself, before any load.
        AdnetworkCreativeParseException refused = assertThrows(AdnetworkCreativeParseException.class,
                () -> build.build(Map.of("zone", "", "sdk_key", "key"), new Events()));
        assertEquals(LorlevikErrorCode.WRONG_CONFIGURATION, refused.getErrorCode());
    }

    @Test
    public void fivePlaysAndRefusesAMissingSlot() throws Exception {
        Build build = (params, events) -> new LorlevikRewardedVideoFive(params, activity, true, false, events, null);
        playsOnTwoIds(build, Map.of("app_id", "app", "slot_id", "slot1"), Map.of("app_id", "app", "slot_id", "slot2"));
        AdnetworkCreativeParseException refused = assertThrows(AdnetworkCreativeParseException.class,
                () -> build.build(Map.of("app_id", "app"), new Events()));
        assertEquals(LorlevikErrorCode.WRONG_CONFIGURATION, refused.getErrorCode());
    }

    @Test
    public void maioPlaysAndFailsAnEmptyMedia() throws Exception {
        Build build = (params, events) -> new LorlevikRewardedVideoMaio(params, activity, true, false, events, null);
        playsOnTwoIds(build, Map.of("media_id", "DemoMedia", "zone_id", "DemoZone1"),
                Map.of("media_id", "DemoMedia", "zone_id", "DemoZone2"));
        // An empty media id passes the constructor and fails at load time instead.
        failsInvalidArgument(build, Map.of("media_id", "", "zone_id", "DemoZone1"));
    }

    @Test
    public void nendPlaysAndRefusesAMissingSpot() throws Exception {
        Build build = (params, events) -> new LorlevikRewardedVideoNend(params, activity, true, false, events, null);
        playsOnTwoIds(build, Map.of("spot_id", "1", "api_key", "key"), Map.of("spot_id", "2", "api_key", "key"));
        // A missing spot_id is refused at construction with a NumberFormatException rather than an
        // AdnetworkCreativeParseException.
        assertThrows(NumberFormatException.class, () -> build.build(Map.of("api_key", "key"), new Events()));
    }

    @Test
    public void unityAdsPlaysAndFailsAnEmptyPlacement() throws Exception {
        Build build = (params, events) -> new LorlevikRewardedVideoUnityAds(params, activity, true, false, events, null);
        playsOnTwoIds(build, Map.of("game_id", "game", "placement_id", "placement1"),
                Map.of("game_id", "game", "placement_id", "placement2"));
        // UnityAds stays initialized from the two plays, so the empty placement reaches the stub's
        // placement check and fails with INVALID_ARGUMENT rather than INITIALIZE_FAILED.
        failsInvalidArgument(build, Map.of("game_id", "game", "placement_id", ""));
    }
}
