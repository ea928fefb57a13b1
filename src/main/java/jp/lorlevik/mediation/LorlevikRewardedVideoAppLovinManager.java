/*
 * Holds the shared AppLovin privacy state. A single instance, reached through getInstance,
 * forwards the age-restriction and consent flags to AppLovinPrivacySettings and remembers whether
 * consent has already been set to false. The AppLovin adapter calls both setters every time it is
 * constructed, so the remembered flag spans all AppLovin ad slots in the process.
 */
package jp.lorlevik.mediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

/**
 * AppLovin の UserConsent などのステータスを一元管理する Manager クラス。
 */
class LorlevikRewardedVideoAppLovinManager {
    private static final String TAG = LorlevikRewardedVideoAppLovinManager.class.getSimpleName();
    private final IDependency dependencies;

    // 一度 setHasUserConsent(false) を設定したかどうか。
    private boolean userConsentFlagAlreadyDefined = false;

    /**
     * Default instance wired to AppLovinPrivacySettings; the constructor that takes IDependency
     * lets tests supply their own.
     */
    private static final LorlevikRewardedVideoAppLovinManager instance =
        new LorlevikRewardedVideoAppLovinManager(new IDependency() {
            @Override
            public void setHasUserConsent(Context context, boolean hasUserConsent) {
                AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
            }

            @Override
            public void setIsAgeRestrictedUser(Context context, boolean isAgeRestrictedUser) {
                AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, context);
            }

            @Override
            public void logDebug(String message) {
                LorlevikInternalLog.d(TAG, message);
            }
        });

    interface IDependency {
        void setHasUserConsent(Context context, boolean hasUserConsent);

        void setIsAgeRestrictedUser(Context context, boolean isAgeRestrictedUser);

        void logDebug(String message);
    }

    LorlevikRewardedVideoAppLovinManager(IDependency dependencies) {
        this.dependencies = dependencies;
    }

    @NonNull
    static LorlevikRewardedVideoAppLovinManager getInstance() {
        return instance;
    }

    /**
     * Forwards the flag on every call, so unlike consent it can be turned back to false.
     */
    void setChildDirectedTreatmentRequired(Context context, boolean isChildDirectedTreatmentRequired) {
        dependencies.setIsAgeRestrictedUser(context, isChildDirectedTreatmentRequired);
    }

    /**
     * Example: a call with true and then one with false sends consent false once and afterwards
     * only logs; a first call with false sends nothing and leaves consent unset.
     */
    void setUnderAgeOfConsentIfCan(Context context, boolean isUnderAgeOfConsent) {
        // 事前に一度 true を呼び出しておりかつ、今回の呼び出しが false の場合は
        // 何もせず同意データは送信しない。
        if (isUnderAgeOfConsent) {
            dependencies.setHasUserConsent(context, false);

            // GDPR flag 設定済みを記録して以後 false の上書きを阻止する。
            userConsentFlagAlreadyDefined = true;
        } else if (userConsentFlagAlreadyDefined) {
            // リセットできないのでログに残す。
            dependencies.logDebug("AppLovin is can't reset `isUnderAgeOfConsent` flag.");
        }
    }
}
