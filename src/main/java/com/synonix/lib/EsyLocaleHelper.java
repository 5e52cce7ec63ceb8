/*
 * Stores a language and country pair in private preferences named "esy_locale" and turns them into
 * a Locale that becomes both the process default and the locale of a context's resource
 * configuration. The two getters read each value on its own, each with a caller-supplied fallback,
 * while persist writes both together.
 */
package com.synonix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app language in SharedPreferences and applies it to a context's resources.
 */
public class EsyLocaleHelper {
    private static final String PREFERENCES_NAME = "esy_locale";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    public static String getPersistedLanguage(Context ctx, String defaultLanguage) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, defaultLanguage);
    }

    public static String getPersistedCountry(Context ctx, String defaultCountry) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_COUNTRY, defaultCountry);
    }

    /**
     * Written synchronously, since a reboot usually follows.
     */
    public static void persist(Context ctx, String language, String country) {
        // Both keys go through one editor, so a single commit stores them as a pair and neither is
        // left updated without the other.
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LANGUAGE, language);
        editor.putString(KEY_COUNTRY, country);
        editor.commit();
    }

    /**
     * Sets the default locale and updates ctx's resources in place; returns ctx.
     */
    public static Context updateResourcesLegacy(Context ctx, String language, String country) {
        // An empty country gives a language-only locale, e.g. ("de", "") is plain German.
        Locale locale = new Locale(language, country);
        // setDefault changes Locale.getDefault for the whole process, not only for ctx.
        Locale.setDefault(locale);
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return ctx;
    }
}
