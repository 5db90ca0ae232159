package io.left.idatashare.util;

import android.graphics.Color;
import android.os.Build;

/**
 * Shared UI values. Colors are parsed once into ARGB ints.
 */
public interface UiConstants {
    int updateIntervalMs = Build.VERSION.SDK_INT > Build.VERSION_CODES.M
            ? 5000 // 5 seconds on devices above Android 6.0
            : 200; // 200 milliseconds on Android 6.0 and below

    int colorGreen = Color.parseColor("#00520a");
    int colorRed = Color.parseColor("#8d0202");
    int colorWhite = Color.parseColor("#ffffff");
}
