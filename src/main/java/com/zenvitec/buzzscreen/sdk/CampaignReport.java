/*
 * Holds the reasons a user can give when reporting a campaign, each pairing the numeric id sent to
 * the server with a string resource for its label.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class CampaignReport {
    private static final String TAG = CampaignReport.class.getSimpleName();

    enum ReportReason {
        ETC                     (1, R.string.bs_report_message_etc),
        SEXUALLY_INAPPROPRIATE  (2, R.string.bs_report_message_sexually_inappropriate),
        VIOLENT_OR_PROHIBITED   (3, R.string.bs_report_message_violent_or_prohibited),
        OFFENSIVE               (4, R.string.bs_report_message_offensive),
        MISLEADING_OR_SCAM      (5, R.string.bs_report_message_misleading_or_scam),
        DISAGREE_WITH_IT        (6, R.string.bs_report_message_disagree_with_it);

        private final int id;
        private final int messageResId;

        /**
         * Sets the display order of the reasons, with ETC moved to the end although its id is 1;
         * getReportReasons returns this same list, not a copy.
         */
        private static final List<ReportReason> REASON_LIST = new ArrayList<>();

        static {
            REASON_LIST.add(SEXUALLY_INAPPROPRIATE);
            REASON_LIST.add(VIOLENT_OR_PROHIBITED);
            REASON_LIST.add(OFFENSIVE);
            REASON_LIST.add(MISLEADING_OR_SCAM);
            REASON_LIST.add(DISAGREE_WITH_IT);
            REASON_LIST.add(ETC);
        }

        ReportReason(int id, int resId) {
            this.id = id;
            messageResId = resId;
        }

        static List<ReportReason> getReportReasons() {
            return REASON_LIST;
        }

        /**
         * This id, not ordinal(), is what BuzzScreenApi.reportCampaign sends as report_reason,
         * e.g. "5" for MISLEADING_OR_SCAM.
         */
        int getId() {
            return id;
        }

        /**
         * Resolves the label through the given Context on each call, so it follows that Context's
         * current locale.
         */
        String getMessage(Context context) {
            return context.getString(messageResId);
        }
    }
}
