/*
 * Keeps the channel ids the user has filtered out as one comma-separated preference string and
 * keeps it in step with the server. Ids are added locally, merged with the server's list when the
 * content config is pulled, and restored through a dialog that lists the filtered channels by
 * name. Changes are posted back through BuzzScreenApi.postContentConfig, which reads the stored
 * string. Every write goes to Preferences and, when BuzzScreen requires it, to ConfigSync as well.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvitec.locker.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ContentChannelManager {
    enum ConfigKey {
        CHANNEL("channel");

        private String value;

        ConfigKey(String value) { this.value = value; }

        @Override
        public String toString() { return value; }

        /**
         * Maps the key to its preference name; CHANNEL is the only constant, so the null fallback
         * is not reached.
         */
        public String getKey() {
            switch (this) {
                case CHANNEL:
                    return "filtered_content_channels";
            }
            return null;
        }
    }

    private static final String logTag = ContentChannelManager.class.getSimpleName();

    /**
     * Returns true only when the id was not stored yet, and the id is then put at the front, e.g.
     * stored "7,3" and id 5 give "5,7,3". If more than 100 ids were already stored, the last one
     * is dropped first. Nothing is posted to the server here.
     */
    static boolean addFilteredChannel(Context context, int channelId) {
        final int MAX_STORED_CHANNEL_IDS = 100;
        boolean bUpdated = false;
        ArrayList<String> filteredChannels = getFilteredChannels(ConfigKey.CHANNEL);

        if (!filteredChannels.contains(String.valueOf(channelId))) {
            if (filteredChannels.size() > MAX_STORED_CHANNEL_IDS) {
                filteredChannels.remove(filteredChannels.size() -1);
            }

            filteredChannels.add(0, String.valueOf(channelId));
            setConfigValue(context, "filtered_content_channels", TextUtils.join(",", filteredChannels));
            bUpdated = true;
        }
        return bUpdated;
    }

    private static void removeFilteredChannel(Context context, int channelId) {
        ArrayList<String> filteredChannels = getFilteredChannels(ConfigKey.CHANNEL);
        // remove(Object) drops the first matching id string; an id that is not in the list leaves
        // the list unchanged, but the string is still written back.
        filteredChannels.remove(String.valueOf(channelId));
        setConfigValue(context, "filtered_content_channels", TextUtils.join(",", filteredChannels));
    }

    static String getFilterValue(ConfigKey configKey) {
        return Preferences.getString(configKey.getKey(), "");
    }

    /**
     * The split result is copied into an ArrayList because Arrays.asList is fixed-size and callers
     * add and remove entries. An empty stored value gives an empty list rather than a list holding
     * one empty string.
     */
    static ArrayList<String> getFilteredChannels(ConfigKey configKey) {
        return Utils.isEmpty(getFilterValue(configKey))
                ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(getFilterValue(configKey).split(",")));
    }

    /**
     * Pulls the content config only until pullContentConfig has once set the pulled flag; after
     * that the callback completes at once. Only onComplete is passed through, so callers cannot
     * tell a failed pull from a successful one.
     */
    static void pullContentConfigIfNeeded(final Context context, final ContentConfigCallback callback) {
        boolean bAlreadyPulled = Preferences.getBoolean("pulled_content_config", false);
        if (bAlreadyPulled) {
            Logger.debug(logTag, "pullContentConfigsIfNecessary - completed");
            if (callback != null) callback.onComplete();
        } else {
            BuzzScreenApi.pullContentConfig(context, new ContentConfigCallback() {
                @Override
                public void onComplete() {
                    if (callback != null) callback.onComplete();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Merges the server's comma-separated list newValue into the stored list. With nothing stored,
     * the server list is saved as it is and nothing is posted. Otherwise each stored id the server
     * lacks is put in front of the server list, and the merged list is posted back if any were
     * added; e.g. stored "5,7" and server "7,9" store "5,7,9" and post it. An empty server list
     * with ids stored posts the stored list unchanged.
     */
    static void updateFilteredChannels(Context context, ConfigKey configKey, String newValue) {
        boolean bUpdate = false;
        ArrayList<String> currentChannel = getFilteredChannels(configKey);

        if (!Utils.isEmpty(newValue)) {
            if (currentChannel.size() == 0) {
                setConfigValue(context, configKey.getKey(), newValue);
                bUpdate = false;
            } else {
                List<String> newChannel = new ArrayList<>(Arrays.asList(newValue.split(",")));

                for (int i = 0; i < currentChannel.size(); i++) {
                    if (!newChannel.contains(currentChannel.get(i))) {
                        newChannel.add(0, currentChannel.get(i));
                        bUpdate = true;
                    }
                }

                final int MAX_STORED_CHANNEL_IDS = 100;
                if (newChannel.size() > MAX_STORED_CHANNEL_IDS) {
                    // Keeps the first 100 entries, so the locally kept ids at the front survive
                    // and ids at the tail of the server list are cut.
                    newChannel = newChannel.subList(0, MAX_STORED_CHANNEL_IDS);
                }

                setConfigValue(context, configKey.getKey(), TextUtils.join(",", newChannel));
            }
        } else if (currentChannel.size() != 0) {
            bUpdate = true;
        }

        if (bUpdate) {
            // Runs after setConfigValue so that the POST, which reads the stored value, carries
            // the merged list.
            BuzzScreenApi.postContentConfig(context, configKey, null);
        }
    }

    /**
     * Asks the server for the names of the stored filtered ids and shows them in a dialog with the
     * given title, all unchecked; callback.onComplete arrives before the dialog is built.
     */
    static void fetchChannels(final Context context, final String title, final ContentConfigCallback callback) {
        BuzzScreenApi.requestGetChannels(context, getFilterValue(ConfigKey.CHANNEL),
                new ContentConfigCallback() {
                    @Override
                    public void onComplete() {
                        if (callback != null) callback.onComplete();
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            Logger.debug(logTag, "requestGetChannels response : " + jsonObject.toString());

                            JSONObject channels = jsonObject.getJSONObject("channels");
                            List<ChannelItem> navigationList = new ArrayList<>();
                            ArrayList<String> filteredChannel = getFilteredChannels(ConfigKey.CHANNEL);

                            for (int i = 0; i < filteredChannel.size(); i++) {
                                String channelId = filteredChannel.get(i);
                                // An id missing from the "channels" object throws JSONException,
                                // so no dialog is shown and the callback gets onError.
                                String name = channels.getJSONObject(channelId).getString("name");
                                navigationList.add(new ChannelItem(channelId,  name, false));
                            }
                            showChannelDialog(context, title, navigationList);

                            if (callback != null) callback.onSuccess(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError();
                        }
                    }

                    @Override
                    public void onError() {
                        if (callback != null) callback.onError();
                    }
                }
        );
    }

    /**
     * Lists the items as checkboxes. AlertDialog writes each tap into the checked array it was
     * given, which is why the OK handler reads that array while the item listener does nothing.
     */
    private static void showChannelDialog(final Context context, String title, final List<ChannelItem> items) {
        final boolean[] checked = new boolean[items.size()];
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checked[i] = items.get(i).isChecked();
            labels[i] = items.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        /* Build dialog */
        builder.setTitle(title)
                .setMultiChoiceItems(labels, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                            }
                        })
                .setPositiveButton(context.getString(R.string.bs_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                /* If user has restored some channel, send to server */
                                boolean bUpdate = false;

                                // Each checked channel is removed from the stored filter one at a
                                // time, then a single POST sends the resulting list. With nothing
                                // checked nothing is posted, but the applied toast still shows.
                                for (int index = 0; index < checked.length; index++) {
                                    if (checked[index]) {
                                        bUpdate = true;
                                        removeFilteredChannel(context, Integer.parseInt(items.get(index).getId()));
                                    }
                                }
                                if (bUpdate) {
                                    BuzzScreenApi.postContentConfig(context, ConfigKey.CHANNEL, null);
                                }
                                Toast.makeText(context, context.getString(R.string.bs_dialog_message_applied),
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton(context.getString(R.string.bs_cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                .show();
    }

    /**
     * Writes locally first and mirrors to ConfigSync only when BuzzScreen says sync is required;
     * setConfigValue does the same for strings.
     */
    static void setConfigFlag(Context context, String flag, boolean value) {
        Preferences.putBoolean(flag, value);

        if (BuzzScreen.getInstance().isConfigSyncRequired()) {
            ConfigSync.putBoolean(context, flag, value);
        }
    }

    private static void setConfigValue(Context context, String flag, String value) {
        Preferences.putString(flag, value);

        if (BuzzScreen.getInstance().isConfigSyncRequired()) {
            ConfigSync.putString(context, flag, value);
        }
    }

    /**
     * In the BuzzScreenApi calls, onComplete is called first and is followed by onSuccess or
     * onError.
     */
    interface ContentConfigCallback {
        void onComplete();
        void onSuccess(JSONObject jsonObject);
        void onError();
    }
}
