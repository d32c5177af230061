/*
 * Stores the chosen language in the default shared preferences and applies it both to the JVM
 * default locale and to the given context's resources. onAttach is meant for attachBaseContext: it
 * applies the saved language, or the supplied default when nothing is saved yet.
 */
package com.mivivan.pcmc.pcmcsurveyapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context, String defaultLanguage) {
        // Because setLocale always writes the preference, this call also saves the default
        // language on a first run.
        return setLocale(context, getPersistedData(context, defaultLanguage));
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, "en");
    }

    /**
     * Mutates the resources of the context passed in and returns that same context.
     * Locale.setDefault also changes formatting and default-locale lookups for the whole process.
     */
    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * The default is returned only when no language has been stored.
     */
    private static String getPersistedData(Context context, String defaultLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage);
    }
}
