package belnolor.belnolor.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import belnolor.belnolor.BuildConfig;

/**
 * Anti-tamper check run first thing when the app starts (MyApplication.onCreate). The app stops
 * when a debugger is attached or awaited, when a release build has been made debuggable (a
 * repackaged app), or when another process traces it (TracerPid in /proc/self/status). A normal
 * install passes every check. Nothing turns the checks off.
 */
public final class AntiDebugUtil {

    private static final String TAG = "AntiDebugUtil";

    private AntiDebugUtil() {
    }

    public static void runAllChecks(Application application) {
        String reason = null;
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            reason = "debugger attached";
        } else if (isTamperedDebuggable(application)) {
            reason = "release build made debuggable";
        } else if (tracerPid() != 0) {
            reason = "process traced";
        }
        if (reason != null) {
            Log.e(TAG, "Integrity check failed: " + reason);
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    /**
     * A release build (BuildConfig.DEBUG false) is never debuggable as shipped.
     */
    private static boolean isTamperedDebuggable(Application application) {
        ApplicationInfo info = application.getApplicationInfo();
        return !BuildConfig.DEBUG && info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Pid of the process tracing this one (ptrace: gdb, strace, frida...), 0 when none. Where
     * /proc cannot be read there is no tracer to see.
     */
    private static int tracerPid() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.d(TAG, "status not readable: " + e.getMessage());
        }
        return 0;
    }
}
