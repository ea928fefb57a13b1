/*
 * Process-wide singleton holding the app package, the OS release and the device model; the first
 * getInstance call fixes these values, and later calls ignore their context.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * The app and device facts that each log event carries.
 */
public class LogEventDataProvider {
    private static LogEventDataProvider instance;

    @NonNull
    public final String appPackage;
    @NonNull
    public final String osVersion;
    @NonNull
    public final String deviceModel;

    /**
     * Only the package name is taken from the context, and it is stored as a string, so no
     * reference to the context is kept.
     */
    private LogEventDataProvider(@NonNull Context context) {
        appPackage = context.getPackageName();
        osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
    }

    @NonNull
    public static synchronized LogEventDataProvider getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LogEventDataProvider(context);
        }
        return instance;
    }
}
