/*
 * Stores user attributes in the shared Preferences store and, in multi-process mode, also pushes
 * each write through ConfigSync. Setters normalise missing values: null or blank strings become
 * empty, and birth years of zero or below become 0. Getters read only Preferences and return empty
 * or 0 when a value is unset.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

public class UserProfile {

    private Context context;
    private boolean useMultiProcess = false;

    public UserProfile(Context context, boolean useMultiProcess) {
        this.context = context;
        this.useMultiProcess = useMultiProcess;
    }

    public void setUserId(String val) {
        // The trim applies only to the blank test; a non-blank value is stored untrimmed, so " abc
        // " stays " abc ".
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_id", val);
    }

    public void setGender(String val) {
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_gender", val);
    }

    public void setBirthYear(int val) {
        // For example, -5 and 0 both store 0.
        if (val <= 0) {
            val = 0;
        }

        saveInt("user_birth_year", val);
    }

    public void setRegion(String val) {
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_region", val);
    }

    public void setCustomTarget1(String val) {
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_custom_target_1", val);
    }

    public void setCustomTarget2(String val) {
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_custom_target_2", val);
    }

    public void setCustomTarget3(String val) {
        if (val == null || val.trim().equals("")) {
            val = "";
        }

        saveString("user_custom_target_3", val);
    }

    /**
     * Indexes 1 to 3 read the matching target; any other index returns an empty string.
     */
    public String getCustomTarget(int idx) {
        String val = "";
        switch (idx) {
            case 1:
                val = Preferences.getString("user_custom_target_1", "");
                break;
            case 2:
                val = Preferences.getString("user_custom_target_2", "");
                break;
            case 3:
                val = Preferences.getString("user_custom_target_3", "");
                break;
        }

        return val;
    }

    /**
     * Stored as given, with no normalisation.
     */
    void setDeviceId(int val) {
        saveInt("user_device_id", val);
    }

    private void saveInt(String key, int val) {
        Preferences.putInt(key, val);
        // Preferences is written first, then mirrored through ConfigSync when multi-process mode
        // was set at construction.
        if (useMultiProcess) {
            ConfigSync.putInt(context, key, val);
        }
    }

    private void saveString(String key, String val) {
        Preferences.putString(key, val);
        if (useMultiProcess) {
            ConfigSync.putString(context, key, val);
        }
    }

    public String getUserId() {
        return Preferences.getString("user_id", "");
    }

    public String getGender() {
        return Preferences.getString("user_gender", "");
    }

    public int getBirthYear() {
        return Preferences.getInt("user_birth_year", 0);
    }

    public String getRegion() {
        return Preferences.getString("user_region", "");
    }

    int getDeviceId() {
        return Preferences.getInt("user_device_id", 0);
    }

    /**
     * Stored without normalisation; ActivityTracker calls this with the gudid from its server
     * reply.
     */
    void setGudid(String gudid) {
        saveString("user_gudid", gudid);
    }

    String getGudid() {
        return Preferences.getString("user_gudid", "");
    }

    /**
     * Values meant for setGender.
     */
    public static final String USER_GENDER_MALE = "M";
    public static final String USER_GENDER_FEMALE = "F";
}
