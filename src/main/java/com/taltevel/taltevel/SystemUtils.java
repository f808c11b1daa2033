package com.taltevel.taltevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.text.StringsKt;

public abstract class SystemUtils {
    /**
     * str is the package name. A true result only means a settings screen was opened, not that the
     * exemption was granted.
     */
    public static final boolean requestIgnoreBatteryOptimization(Context context, String str) {
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:".concat(str)));
            intent.addFlags(268435456);
            context.startActivity(intent);
            return true;
        } catch (Exception unused) {
            // Fall back to the general battery optimization settings screen
            try {
                Intent intent2 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                intent2.addFlags(268435456);
                context.startActivity(intent2);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns null when str is null, when trimming gives an empty result, or when that result equals
     * str2. Otherwise it returns the result.
     */
    public static final String trimIfNotEqual(String str, String str2) {
        String strR = str != null ? StringsKt.trim(str).toString() : null;
        if (strR == null || strR.length() == 0 || strR.equals(str2)) {
            return null;
        }
        return strR;
    }
}
