package com.valdafen.android.runtheworld;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static families (DEFAULT, MONOSPACE, SERIF, SANS_SERIF) with a font
 * from the assets folder, so views that use that family draw with the app's font.
 */
public final class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (Exception e) {
            // A missing asset or field leaves the system font in place.
            e.printStackTrace();
        }
    }
}
