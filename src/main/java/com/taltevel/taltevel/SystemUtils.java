package com.taltevel.taltevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.text.StringsKt;

public abstract class SystemUtils {
    /**
     * A true result only means a settings screen was opened, not that the
     * exemption was granted.
     */
    public static final boolean requestIgnoreBatteryOptimization(Context context, String packageName) {
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:".concat(packageName)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception unused) {
            // Fall back to the general battery optimization settings screen
            try {
                Intent intent2 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns null when value is null, when trimming gives an empty result, or when that result
     * equals excluded. Otherwise it returns the result.
     */
    public static final String trimIfNotEqual(String value, String excluded) {
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        if (trimmed == null || trimmed.length() == 0 || trimmed.equals(excluded)) {
            return null;
        }
        return trimmed;
    }
}
