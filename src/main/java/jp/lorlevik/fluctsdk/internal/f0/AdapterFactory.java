/*
 * Turns the class name from a creative's adnetwork into an adapter instance by reflection. It
 * passes the params, activity, both flags, the manager's adapter listener and the targeting, in
 * that order. Every failure surfaces as one unchecked exception type, so AdapterManager can skip
 * the adnetwork with a single catch.
 */
package jp.lorlevik.fluctsdk.internal.f0;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;

/**
 * For internal use only. Builds an adapter by its class name through its public 6-argument
 * constructor.
 */
public class AdapterFactory {

    /**
     * @throws AdnetworkCreativeParseException as the constructor threw it, or with
     *                                         WRONG_CONFIGURATION for any other failure
     */
    @NonNull
    public LorlevikRewardedVideoCustomEvent create(@NonNull String className, @NonNull Map<String, String> params,
                                                   @NonNull Activity activity, @NonNull Boolean testMode,
                                                   @NonNull Boolean debugMode,
                                                   @NonNull LorlevikRewardedVideoCustomEvent.Listener listener,
                                                   @Nullable LorlevikAdRequestTargeting targeting) {
        try {
            return Class.forName(className)
                .asSubclass(LorlevikRewardedVideoCustomEvent.class)
                .getConstructor(Map.class, Activity.class, Boolean.class, Boolean.class,
                    LorlevikRewardedVideoCustomEvent.Listener.class, LorlevikAdRequestTargeting.class)
                .newInstance(params, activity, testMode, debugMode, listener, targeting);
        } catch (InvocationTargetException ex) {
            // A parse exception thrown by the adapter's own constructor keeps its error code; any
            // other exception from the constructor becomes WRONG_CONFIGURATION.
            if (ex.getCause() instanceof AdnetworkCreativeParseException) {
                throw (AdnetworkCreativeParseException) ex.getCause();
            }
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Covers a missing class, a class that is not a LorlevikRewardedVideoCustomEvent
            // (asSubclass throws ClassCastException), no matching public constructor, and an
            // abstract or inaccessible class.
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }
    }
}
