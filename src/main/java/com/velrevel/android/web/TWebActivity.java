/*
 * Shows one web page in an activity, loading the address from the launching intent into a web view
 * set up with JavaScript, the AmazonEngine user agent and wide-viewport overview mode. An inner
 * WebViewClient keeps every followed link inside the same view. It shows a non-cancelable progress
 * dialog from page start until the page finishes or fails. On failure it swaps in a localised
 * reload page and shows an alert. The progress dialog lives in an activity field shared with that
 * client, and onDestroy dismisses it so it is not left on screen after the activity ends.
 */
package com.velrevel.android.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrevel.android.R;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.view.TabActionBarActivity;

/**
 * Activity showing one page in a web view; the address comes from the launching intent's
 * TabActionBarActivity.EXTRA_URL extra.
 */
public class TWebActivity extends Activity {

    /**
     * Progress dialog of the current load: created in the client's onPageStarted, cancelled on
     * finish or error, dismissed in onDestroy, and null until the first page starts.
     */
    private ProgressDialog dialog;

    private WebView tWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginscreen);

        // The layout must contain a web_engine view castable to TWebView; a missing view leaves
        // the field null and the next line throws.
        tWebView = (TWebView) findViewById(R.id.web_engine);
        String url = getIntent().getStringExtra(TabActionBarActivity.EXTRA_URL);
        // The client is installed before loadUrl below, so even the first load gets the progress
        // dialog and the error handling.
        tWebView.setWebViewClient(new WebViewOverrideClient());
        tWebView.getSettings().setJavaScriptEnabled(true);

        // The user agent is set before the first load so that request already carries it.
        String userAgent = AmazonEngine.getInstance().getUserAgent();
        tWebView.getSettings().setUserAgentString(userAgent);
        tWebView.getSettings().setUseWideViewPort(true);
        tWebView.getSettings().setLoadWithOverviewMode(true);

        tWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still in progress when the activity is destroyed leaves its dialog showing, so it
        // is dismissed here.
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Takes a View so its signature matches a layout onClick handler; it just finishes the
     * activity.
     */
    public void selfDestruct(View view) {
        finish();
    }

    private class WebViewOverrideClient extends WebViewClient {
        /**
         * Wall-clock time in milliseconds of the latest onPageStarted.
         */
        private long pageLoadStart = 0;
        private long pageLoadEnd = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("APP-DEBUG", "New URL requested:" + url);
            // Load All Contents within this WebView. The load is made here, so the request is
            // not loaded a second time.
            view.loadUrl(url);
            // Returning true tells the web view the URL was handled, and since it was loaded
            // above, links to any site stay in this view.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.d("APP-DEBUG", "Error Loading URL," + description);

            // The failed load's progress dialog is removed before the replacement page and alert
            // appear.
            if (dialog != null)
                dialog.cancel();

            // Loading this page starts a new load, so onPageStarted shows a fresh dialog that
            // onPageFinished then cancels.
            String html = AmazonEngine.getInstance().getLocalisedReloadPage();
            // Load local html page.
            view.loadData(html, "text/html", "UTF-8");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TWebActivity.this);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage(description);
            alertDialogBuilder.setCancelable(true);
            AlertDialog errorDialog = alertDialogBuilder.create();
            errorDialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d("APP-DEBUG", "Page started URL:" + url);
            Logger.d("APP-DEBUG", "CurrentThread:" + Thread.currentThread().getId() + " " + Thread.currentThread().getName());
            // A dialog left by an earlier load that never finished is cancelled before being
            // replaced, so at most one progress dialog shows at a time.
            if (dialog != null)
                dialog.cancel();

            dialog = new ProgressDialog(TWebActivity.this);
            Resources res = getResources();
            dialog.setMessage(res.getString(R.string.loading_message));
            // Non-cancelable, so back cannot hide it; it stays until the page finishes or fails.
            dialog.setCancelable(false);
            dialog.show();
            pageLoadStart = System.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d("APP-DEBUG", "Page Loading finished:" + url);
            super.onPageFinished(view, url);
            view.requestFocus(View.FOCUS_DOWN);

            if (dialog != null)
                dialog.cancel(); // We are hiding dialog here.
        }
    }
}
