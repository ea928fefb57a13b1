/*
 * Adapts the nend rewarded video SDK to the lorlevik custom-event contract. The constructor reads
 * spot_id and api_key, then builds a NendAdRewardedVideo wired to the inner listener, with user
 * features taken from targeting. load and show drive that object. The inner listener turns each
 * nend callback into an adnetworkStatus update and a lorlevik listener call. In a child-directed
 * session the nend object stays null, and load reports failure without contacting nend.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

/**
 * Bridges nend rewarded video callbacks to the lorlevik custom-event listener. In a child-directed
 * session no nend object is created, and every load fails at once.
 */
public class LorlevikRewardedVideoNend extends LorlevikRewardedVideoCustomEvent {
    /**
     * True when targeting marks the user as a child under COPPA or GDPR; null targeting counts as
     * false, and the value is fixed at construction.
     */
    private final boolean isChildDirectedSession;
    /**
     * Null exactly when isChildDirectedSession is true; load checks that flag before touching this
     * object.
     */
    private final NendAdRewardedVideo mNendAdRewardedVideo;
    private final static String NAME = "nend";
    /**
     * Created by its field initializer, which runs before the constructor body, so it already
     * exists when it is passed to setAdListener.
     */
    private final NendRewardedVideoListener mNendListener = new NendRewardedVideoListener();
    private final static String SPOT_ID_KEY = "spot_id";
    private final static String API_KEY = "api_key";

    public LorlevikRewardedVideoNend(Map<String, String> params, Activity activity, Boolean isTestMode, Boolean isDebugMode, Listener listener, LorlevikAdRequestTargeting targeting){
        super(params, isTestMode, isDebugMode, listener, targeting);
        // Integer.parseInt throws NumberFormatException when spot_id is absent or not a decimal
        // integer, so a bad spot id stops construction even for a child-directed session.
        int spotId = Integer.parseInt(params.get(SPOT_ID_KEY));
        String apiKey = params.get(API_KEY);
        isChildDirectedSession = targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
        if (!isChildDirectedSession) {
            mNendAdRewardedVideo = new NendAdRewardedVideo(activity.getApplicationContext(), spotId, apiKey);
            // Location sharing is switched off before any load is issued.
            mNendAdRewardedVideo.setLocationEnabled(false);
            mNendAdRewardedVideo.setAdListener(mNendListener);
            // getNendAdUserFeature returns null only for null targeting, and in that case no user
            // feature is set.
            NendAdUserFeature feature = getNendAdUserFeature(targeting);
            if (feature != null) {
                mNendAdRewardedVideo.setUserFeature(feature);
            }
        } else {
            mNendAdRewardedVideo = null;
        }
    }

    /**
     * The name of PLAY_FAILED is the error text this adapter sends with every play failure,
     * whether nend reports it or show finds no loaded ad.
     */
    enum NendErrorCodeExtend {
        PLAY_FAILED
    }

    /**
     * onStarted, onStopped, onCompleted and onInformationClicked have no lorlevik counterpart here
     * and stay empty.
     */
    class NendRewardedVideoListener implements NendAdRewardedListener {

        @Override
        public void onStarted(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onStopped(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onLoaded(NendAdVideo nendAdVideo) {
            adnetworkStatus = AdnetworkStatus.LOADED;
            listener.onLoaded(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // Only code 204 maps to NO_ADS, and every other code maps to LOAD_FAILED; either way
            // the numeric code is forwarded as text, so 204 is sent as "204".
            if (errorCode == 204) {
                // If ad is not found, return ErrorCode NO_ADS.
                listener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            } else {
                listener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        }

        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            // A playback failure marks the ad not displayable, so the shared status stops
            // reporting a usable ad.
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            listener.onFailedToPlay(LorlevikRewardedVideoNend.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
        }

        @Override
        public void onShown(NendAdVideo nendAdVideo) {
            // nend has a single shown event, while lorlevik expects both opened and started, in that
            // order.
            listener.onOpened(LorlevikRewardedVideoNend.this);
            listener.onStarted(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
            listener.onClicked(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            listener.onClosed(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem rewardItem) {
            // The reward item is not inspected: each nend reward callback yields one
            // onShouledReward, with no amount or currency passed on.
            listener.onShouledReward(LorlevikRewardedVideoNend.this);
        }
    }

    @Override
    public void load(Map<String, String> params, Activity activity) {
        // A child-directed session never reaches nend; the failure carries
        // NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY and a null error text.
        if(isChildDirectedSession){
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            listener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            return;
        }

        // If nend already holds a loaded ad, no new request is made and onLoaded fires
        // synchronously inside load. Otherwise status becomes LOADING and the result arrives later
        // through onLoaded or onFailedToLoad.
        if(!mNendAdRewardedVideo.isLoaded()) {
            adnetworkStatus = AdnetworkStatus.LOADING;
            mNendAdRewardedVideo.loadAd();
        } else {
            adnetworkStatus = AdnetworkStatus.LOADED;
            listener.onLoaded(LorlevikRewardedVideoNend.this);
        }
    }

    @Override
    public void show(Activity activity) {
        // Showing without a loaded ad does not throw. It reports VIDEO_PLAY_FAILED with the
        // PLAY_FAILED text but, unlike onFailedToPlay, leaves adnetworkStatus unchanged.
        if(mNendAdRewardedVideo.isLoaded()) {
            mNendAdRewardedVideo.showAd(activity);
        } else {
            listener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return "";
    }

    /**
     * Maps targeting to nend user features. Gender is set only for MALE or FEMALE; any other value
     * passes null to setGender. Age is set when present, and a birthday is split into year, month
     * and day. A feature is built even when every targeting field is empty.
     */
    static NendAdUserFeature getNendAdUserFeature(LorlevikAdRequestTargeting targeting) {
        if (targeting == null)
            return null;

        NendAdUserFeature.Gender nendGender = null;

        if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.MALE){
            nendGender = NendAdUserFeature.Gender.MALE;
        } else if(targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.FEMALE){
            nendGender = NendAdUserFeature.Gender.FEMALE;
        }

        NendAdUserFeature.Builder nendUserFeatureBuilder = getUserFeatureBuilder();

        if (targeting.getAge() != null) {
            nendUserFeatureBuilder.setAge(targeting.getAge());
        }

        nendUserFeatureBuilder.setGender(nendGender);

        if (targeting.getBirthday() != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(targeting.getBirthday());
            // Calendar.MONTH counts from zero, so the +1 gives nend a 1-based month: a birthday in
            // March has MONTH 2 and is sent as 3.
            nendUserFeatureBuilder.setBirthday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }

        return nendUserFeatureBuilder.build();
    }

    /**
     * getNendAdUserFeature obtains its builder only through this package-visible method.
     */
    static NendAdUserFeature.Builder getUserFeatureBuilder() {
        return new NendAdUserFeature.Builder();
    }
}
