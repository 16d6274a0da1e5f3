/*
 * Shows a full-screen web page over the lock screen. The page address comes from the launching
 * intent's "url" extra, and a close button sits in the top-left corner. onCreate sets the window
 * flags and the no-title feature, createLayout builds the views, configureWebView sets up the
 * WebView and its client, and then the page is loaded. The client keeps the WebView on the first
 * page and its redirects, and hands later navigations and any non-web scheme to BuzzLocker's
 * landing handling. A load error hides the page and shows a localized message in its place, and
 * the close button ends the activity.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LandingOverlayActivity extends Activity {
    static final String TAG = LandingOverlayActivity.class.getName();

    /**
     * Address taken from the intent extra; when it is null or empty, onCreate finishes without
     * building any views.
     */
    String url;
    RelativeLayout rootLayout;
    WebView webView;
    /**
     * Last URL reported by onPageFinished. It stays empty until the first page completes, which
     * lets shouldOverrideUrlLoading tell the initial load and its redirects apart from later
     * navigation.
     */
    String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags and requestWindowFeature come before super.onCreate and before any
        // content view, because a window feature must be requested before content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        // retrieve url from intent
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "empty url");
            finish();
        }
        else {
            showLandingPage(url);
        }
    }

    /**
     * Order matters here: createLayout assigns rootLayout and webView, and configureWebView and
     * showNetworkError dereference them, so both must run before loadUrl can trigger any client
     * callback.
     */
    private void showLandingPage(String url) {
        View layout = createLayout();
        setContentView(layout);
        configureWebView();
        webView.loadUrl(url);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        webView.setFocusableInTouchMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // allow file URLs to access any origin
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        // allow http contents in https pages
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();

                // Any scheme other than http or https, compared case-insensitively, is passed on
                // rather than opened here; returning true keeps the WebView from loading it.
                if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                    return handleExternalUrl(url);
                }

                if (TextUtils.isEmpty(currentUrl) || url.equals(currentUrl)) {
                    // may not be redirected
                    return false;
                }

                return handleExternalUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // handle network error
                Logger.debug(TAG, "onReceivedError:" + description + Integer.toString(errorCode));
                showNetworkError();
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished:" + url);
                currentUrl = url;
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Called from onReceivedError. The WebView becomes INVISIBLE, which keeps its layout space,
     * and a white 20sp message with 16dp padding is centred in the root layout.
     */
    private void showNetworkError() {
        webView.setVisibility(View.INVISIBLE);

        TextView errorMessage = new TextView(this);
        errorMessage.setText(LocalString.localize("network_error_close_and_retry"));
        errorMessage.setTextColor(Color.parseColor("#ffffff"));
        errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = Utils.dpToPx(this, 16);
        errorMessage.setPadding(padding,padding,padding,padding);


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        rootLayout.addView(errorMessage, layoutParams);
    }

    /**
     * Forwards the URL to BuzzLocker's landing handler. Returning true tells the WebView it must
     * not load the URL itself.
     */
    private boolean handleExternalUrl(String fullUrl) {
        BuzzLocker.getInstance().landing(fullUrl);

        return true;
    }

    private View createLayout() {
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        rootLayout.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        // Added after the WebView, so RelativeLayout draws it on top of the page; tapping it
        // finishes the activity.
        TextView closeButton = new TextView(this);
        closeButton.setText("×");

        closeButton.setTextColor(Color.parseColor("#999999"));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        int padding = Utils.dpToPx(this, 16);
        closeButton.setPadding(padding, padding, padding, padding);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        rootLayout.addView(closeButton, layoutParams);
        return rootLayout;
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        // webView is still null when onCreate finished early on an empty url, hence the null
        // guards here and in onResume.
        if(webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        if(webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }
}
