package com.enthuware.ets.gui.writer;

import app.security.AppSettings;

import java.util.prefs.Preferences;

/**
 * The ETS Editor's settings, kept in a preferences node of their own.
 */
public class AppPreferences extends AppSettings {

    private static final AppPreferences instance = new AppPreferences();

    private AppPreferences() {
        preferences = Preferences.userNodeForPackage(AppPreferences.class);
    }

    public static AppPreferences getInstance() {
        return instance;
    }
}
