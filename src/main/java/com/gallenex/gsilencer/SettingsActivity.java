/*
 * Shows the preference screen inflated from the settings XML resource. PreferenceActivity writes
 * each change straight to the default shared preferences, so other code reads a setting by looking
 * up the same key string defined here. The constants are the only link between the screen and its
 * readers.
 */
package com.gallenex.gsilencer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over the default shared preferences. MainActivity.initAndReadSettings reads
 * the keys below and follows their changes through its listener.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Each string must equal the key of its entry in the settings resource. Otherwise the screen
     * and the code that reads the setting use different values.
     */
    public static final String statusKey = "status_key";
    public static final String accuracyKey = "accuracy_key";
    public static final String instantResponseKey = "instant_response_key";
    public static final String stayVrKey = "stay_vr_key";
    public static final String pfActivationKey = "pf_activation_key";
    public static final String pfDeactivationKey = "pf_deactivation_key";
    public static final String wakeLockKey = "wake_lock_key";
    public static final String revertToPreviousKey = "revert_to_previous_key";
    public static final String walkingModeKey = "walking_mode_key";
    public static final String travelModeKey = "travel_mode_key";
    public static final String clearDndWtKey = "clear_dnd_wt_key";
    public static final String enableNotificationsKey = "enable_notifications_key";
    public static final String enableGpsInterruptedNotificationKey = "enable_gps_interrupted_notification_key";
    public static final String enableToastNotificationsKey = "enable_toast_notifications_key";
    public static final String persistNotificationsKey = "persist_notifications_key";
    public static final String persistNotificationsNormalKey = "persist_notifications_normal_key";
    /**
     * AutoSilenceTest shows this limit on by default: fixes at 25 km/h are treated as outside
     * while it is set, and at 45 km/h the 40 km/h limit still applies when this one is off.
     */
    public static final String ignore20kphKey = "ignore_20kph_key";
    public static final String ignore40kphKey = "ignore_40kph_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the preference entries; their stored values appear under the keys above.
        addPreferencesFromResource(R.xml.settings);
    }
}
