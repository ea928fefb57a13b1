/*
 * Posts tasks to the main looper's queue, so they run later, in posting order, on the main thread,
 * even when posted from it.
 */
package jp.lorlevik.fluctsdk.internal.i0;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * For internal use only. Runs tasks on the main thread.
 */
public class MainThread {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(@NonNull Runnable task) {
        handler.post(task);
    }
}
