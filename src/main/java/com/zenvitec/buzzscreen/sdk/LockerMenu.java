/*
 * Builds and runs the options menu shown on the lock screen for the current campaign. showMenu
 * creates a fresh MenuDialog, adds buttons according to the campaign kind, then shows it. Each
 * button's listener dismisses the menu and then filters the campaign, opens a report dialog, opens
 * the ad choices page, removes a content channel or lists the filtered channels. The report and
 * info dialogs it opens are kept in fields so that dismissDialogs can close whatever is still
 * visible.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.BuzzLocker;
import com.zenvitec.locker.Utils;

import java.util.List;

import org.json.JSONObject;

class LockerMenu {

    /**
     * Replaced on every showMenu call, so dismissDialogs and the callbacks below act only on the
     * latest menu.
     */
    private MenuDialog menuDialog;
    private Dialog reportDialog;
    private Dialog infoDialog;
    private BaseLockerActivity lockerActivity;

    LockerMenu(BaseLockerActivity lockerActivity) {
        this.lockerActivity = lockerActivity;
    }

    void showMenu() {
        menuDialog = new MenuDialog(lockerActivity);
        final BuzzCampaign campaign = lockerActivity.getCurrentCampaign();

        // A campaign id of 0 gets the empty-campaign explanation instead of campaign actions.
        if (campaign.getId() == 0) {
            addEmptyCampaignItem();
            addFilteredChannelsItem();
        } else {
            // Ads get filter, report and ad choices; content gets filter, report, remove channel
            // and the filtered channel list. Each add method may skip its own button, so the menu
            // can end up with fewer items.
            if (campaign.isAd()) {
                addFilterItem(campaign);
                addReportItem(campaign);
                addAdChoicesItem(campaign);
            } else {
                addFilterItem(campaign);
                addReportItem(campaign);
                addRemoveChannelItem(campaign);
                addFilteredChannelsItem();
            }
        }

        // All buttons must be added before this call, because MenuDialog reads its button list
        // only once, when it is created.
        menuDialog.show();
    }

    private void addEmptyCampaignItem() {
        menuDialog.addButton(R.drawable.bs_locker_icon_info, lockerActivity.getString(R.string.bs_menu_dialog_empty_campaign_reason), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // A new info dialog is built on each click and kept in infoDialog for
                // dismissDialogs.
                infoDialog = new AlertDialog.Builder(lockerActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(lockerActivity.getString(R.string.bs_dialog_message_empty_campaign_reason))
                        .setPositiveButton(lockerActivity.getString(R.string.bs_ok_button), null)
                        .show();
            }
        });
    }

    private void addFilterItem(final BuzzCampaign campaign) {
        // Campaigns that are not filterable get no removal item.
        if (!campaign.isFilterable()) {
            return;
        }
        menuDialog.addButton(R.drawable.bs_locker_icon_do_not_disturb, lockerActivity.getString(campaign.isAd() ? R.string.bs_menu_dialog_remove_ad : R.string.bs_menu_dialog_remove_content), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                lockerActivity.filterOutCampaign();
                Toast.makeText(lockerActivity, lockerActivity.getString(R.string.bs_dialog_message_applied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addReportItem(final BuzzCampaign campaign) {
        menuDialog.addButton(R.drawable.bs_locker_icon_warning, lockerActivity.getString(campaign.isAd() ? R.string.bs_menu_dialog_report_ad : R.string.bs_menu_dialog_report_content), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // A new report dialog is built on each click and kept in reportDialog for
                // dismissDialogs.
                reportDialog = createReportDialog(lockerActivity.getString(R.string.bs_report_dialog_title));
                reportDialog.show();
            }
        });
    }

    private void addAdChoicesItem(final BuzzCampaign campaign) {
        // Shown only when the campaign carries a non-empty ad choices URL.
        if (!Utils.isNotEmpty(campaign.getAdchoiceUrl())) {
            return;
        }
        menuDialog.addButton(R.drawable.bs_locker_icon_info, lockerActivity.getString(R.string.bs_menu_dialog_adchoices), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                BuzzLocker.getInstance().landing(campaign.getAdchoiceUrl(), campaign.getPreferredBrowser());
            }
        });
    }

    private void addRemoveChannelItem(final BuzzCampaign campaign) {
        // A channel name is required because it is inserted into the button label through
        // String.format.
        if (!Utils.isNotEmpty(campaign.getChannelName())) {
            return;
        }
        menuDialog.addButton(R.drawable.bs_locker_icon_do_not_disturb, String.format(lockerActivity.getString(R.string.bs_menu_dialog_remove_channel), campaign.getChannelName()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                removeChannel(campaign);
                Toast.makeText(lockerActivity, lockerActivity.getString(R.string.bs_dialog_message_applied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addFilteredChannelsItem() {
        // Offered only when at least one channel is already filtered.
        if (ContentChannelManager.getFilteredChannels(ContentChannelManager.ConfigKey.CHANNEL).size() > 0) {
            menuDialog.addButton(R.drawable.bs_locker_icon_more_vertical, lockerActivity.getString(R.string.bs_menu_dialog_show_filtered_channels), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner stays until onComplete hides it and closes the menu; onError
                    // only adds a toast.
                    menuDialog.showProgress();

                    ContentChannelManager.fetchChannels(lockerActivity, lockerActivity.getString(R.string.bs_filtered_channels_dialog_title),  new ContentChannelManager.ContentConfigCallback() {
                        @Override
                        public void onComplete() {
                            if (menuDialog != null) {
                                menuDialog.hideProgress();
                                menuDialog.dismiss();
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject contentConfigJSONObject) {
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(lockerActivity, lockerActivity.getString(R.string.bs_network_error_retry), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void removeChannel(final BuzzCampaign campaign) {
        // Does nothing for ads.
        if (!campaign.isAd()) {
            final int channelId = campaign.getChannelId();
            // The config pull and the channel filtering happen only when removeCampaignsByChannel
            // returns true.
            if (lockerActivity.removeCampaignsByChannel(channelId)) {
                ContentChannelManager.pullContentConfigIfNeeded(lockerActivity, new ContentChannelManager.ContentConfigCallback() {
                    @Override
                    public void onComplete() {
                        // The config is posted back only when addFilteredChannel reports a new
                        // filtered channel.
                        boolean hasNewFilteredChannel = ContentChannelManager.addFilteredChannel(lockerActivity, channelId);
                        if (hasNewFilteredChannel) {
                            BuzzScreenApi.postContentConfig(lockerActivity, ContentChannelManager.ConfigKey.CHANNEL, null);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject contentConfigJSONObject) {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    private void reportCampaign(CampaignReport.ReportReason reason) {
        // Reports whatever campaign is current when a reason is picked, which is not necessarily
        // the campaign the menu was built for; that campaign is then filtered out as well.
        BuzzScreenApi.reportCampaign(lockerActivity, lockerActivity.getCurrentCampaign(), reason);
        lockerActivity.filterOutCampaign();
        Toast.makeText(lockerActivity, lockerActivity.getString(R.string.bs_dialog_message_report_accepted), Toast.LENGTH_SHORT).show();
    }

    private Dialog createReportDialog(final String title) {
        // Display strings are built in the same order as reasons, so the index passed to onClick
        // maps back to its reason: picking the second row (which = 1) reports reasons.get(1).
        final List<CampaignReport.ReportReason> reasons = CampaignReport.ReportReason.getReportReasons();
        final String[] reasonsForDisplay = new String[reasons.size()];
        for (int i = 0; i < reasons.size(); i++) {
            reasonsForDisplay[i] = reasons.get(i).getMessage(lockerActivity);
        }
        AlertDialog.Builder reportBuilder = new AlertDialog.Builder(lockerActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        reportBuilder.setTitle(title)
                .setItems(reasonsForDisplay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportCampaign(reasons.get(which));
                    }
                });
        return reportBuilder.create();
    }

    void dismissDialogs() {
        // Each dialog is closed only if it exists and is showing, so this can be called at any
        // time, even before showMenu.
        if ((menuDialog != null) && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        if ((reportDialog != null) && reportDialog.isShowing()) {
            reportDialog.dismiss();
        }
        if ((infoDialog != null) && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }
}
