/*
 * Fetches the Google Play advertising ID off the main thread and reports one of three outcomes to
 * a listener. The background step stores the info or leaves it null, and it records in retryable
 * whether the failure looked transient. onPostExecute then hands the result to deliverResult on
 * the main thread. deliverResult picks success, temporary error or permanent failure from the
 * result and that flag.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdClientAsyncTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
    public interface TaskListener {
        void onSuccess(final AdvertisingIdClient.Info adInfo);
        void onTempError();
        void onFail();
    }

    Context context;
    TaskListener listener;
    /**
     * Starts true, so a failure that raises none of the caught exceptions, such as an info object
     * with an empty ID, is still reported as temporary.
     */
    boolean retryable = true;

    AdvertisingIdClientAsyncTask(final Context context, final TaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... params) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Logger.d("AdvertisingIdClientAsyncTask", "Signaling connection to Google Play Services failed.");
            retryable = true;

        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
            Logger.d("AdvertisingIdClientAsyncTask", "There was a recoverable error connecting to Google Play Services.");
            retryable = true;

        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            Logger.d("AdvertisingIdClientAsyncTask", "Google Play is not installed on this device.");
            // Only a missing Play Services install is treated as permanent, so the listener gets
            // onFail instead of onTempError.
            retryable = false;

        }

        return adInfo;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        deliverResult(adInfo);
    }

    protected void deliverResult(final AdvertisingIdClient.Info adInfo) {
        if (listener != null) {
            // A returned info with a null or empty ID counts as a failure, the same as a null
            // result.
            if (adInfo != null && !TextUtils.isEmpty(adInfo.getId())) {
                listener.onSuccess(adInfo);
            } else {
                // For example, an IOException leaves retryable true and leads to onTempError,
                // while GooglePlayServicesNotAvailableException sets it false and leads to onFail.
                if (retryable) {
                    listener.onTempError();
                } else {
                    listener.onFail();
                }
            }
        }
    }
}
