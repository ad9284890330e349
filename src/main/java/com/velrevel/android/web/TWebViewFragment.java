/*
 * Displays a product's page in a web view inside a fragment. onCreate reads the Product from the
 * fragment arguments; onCreateView builds the web view, copies AmazonEngine's user agent and
 * cookies into it, installs the clients and a key listener, and loads the engine's product URL.
 * The WebViewClient intercepts every navigation: a refresh marker reloads the product page,
 * sign-in links open LoginActivity, whose result onActivityResult handles, and play links pass a
 * decoded video URL to VideoPlayerActivity. All other URLs load in place. Web view pause and
 * resume follow the fragment, onDestroy destroys the view, and getWebView exposes it only between
 * onCreateView and onDestroyView.
 */
package com.velrevel.android.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrevel.android.R;
import com.velrevel.android.model.Product;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.utils.Logger;
import com.velrevel.android.view.GenresFragment;
import com.velrevel.android.view.LoginActivity;
import com.velrevel.android.view.TabActionBarActivity;
import com.velrevel.android.view.VideoPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TWebViewFragment extends Fragment {

    /**
     * Created in onCreateView and destroyed and nulled in onDestroy; onPause, onResume and
     * onActivityResult assume it is set.
     */
    private TWebView tWebView;
    /**
     * True from the end of onCreateView until onDestroyView; getWebView is gated on it.
     */
    private boolean mIsWebViewAvailable;
    /**
     * Product whose page is shown; used for the first load, the refresh marker and the reload
     * after login.
     */
    private Product product;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Arguments must exist and hold a Product under EXTRA_PRODUCT, otherwise getArguments or
        // getTitle below throws a NullPointerException.
        Bundle arguments = getArguments ();

        product = (Product) arguments.getSerializable (GenresFragment.EXTRA_PRODUCT);
        getActivity().setTitle (product.getTitle ());

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment can outlive its view and onDestroyView does not destroy the web view, so a
        // previous one is destroyed before a new one is inflated.
        if (tWebView != null) {
            tWebView.destroy();
        }
        View mainView = inflater.inflate(R.layout.touchy_webview, container, false);
        tWebView = (TWebView) mainView.findViewById(R.id.web_engine);
        tWebView.setWebChromeClient(new WebChromeOverrideClient());
        tWebView.getSettings().setJavaScriptEnabled(true);
        tWebView.getSettings().setAllowFileAccess(true);

        String userAgent = AmazonEngine.getInstance().getUserAgent();
        tWebView.getSettings().setUserAgentString(userAgent);

        // Cookies are accepted and filled from the engine before the first loadUrl, so the product
        // request carries them.
        CookieManager cookieManager = CookieManager.getInstance ();
        cookieManager.setAcceptCookie (true);
        AmazonEngine.getInstance ().setCookiesForWebView (cookieManager);

        tWebView.setWebViewClient(new WebViewClient() {
            private long pageLoadStart = 0;
            private long pageLoadEnd = 0;
            // This client's own progress dialog, replaced on each page start.
            private ProgressDialog dialog;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Defaults to the requested URL; only the refresh branch swaps it for the product
                // URL.
                String productURL = url;
                if (url.equals("https://#refresh")) {
                    tWebView.clearHistory();
                    AmazonEngine engine = AmazonEngine.getInstance();
                    productURL = engine.getProductURL (product);
                } else if (url.contains("/ap/signin")) {
                    Intent intent = new Intent (getActivity (), LoginActivity.class);
                    startActivityForResult (intent, TabActionBarActivity.LOGIN_REQUEST);
                    return true;
                } else if (url.contains("x-com-velrevel://play")) {
                    Logger.d("APP_DEBUG", "Original PLAY URL:" + url);

                    try {
                        // The parse decodes the query once and URLDecoder decodes the value again,
                        // so url=v%2520a.mp4 gives v%20a.mp4 here and "v a.mp4" below.
                        List<NameValuePair> params = URLEncodedUtils.parse (new URI(url), "UTF-8");
                        String uValue = null;
                        // The first url parameter wins; any later ones are ignored.
                        for (NameValuePair param : params) {
                            if (param.getName().equals("url")) {
                                uValue = param.getValue ();
                                break;
                            }
                        }
                        // Without a url parameter the code falls through and the play URL itself
                        // is loaded in the web view.
                        if (uValue != null) {
                            String trailerURL = URLDecoder.decode(uValue, "UTF-8");
                            Logger.d("APP_DEBUG", "Trailer URL:" + trailerURL);
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, trailerURL);
                            startActivity(intent);
                            return true;
                        }

                    } catch (URISyntaxException e) {
                        // Parse and decode failures are only logged; control then reaches loadUrl
                        // below with the original URL.
                        Logger.e("APP_DEBUG", "Exception:" + e.getMessage());
                    } catch (UnsupportedEncodingException eu) {
                        Logger.e("APP_DEBUG", "Exception:"+eu.getMessage());
                    }
                }
                // Every path that reaches here loads in this view and returns true, so all
                // navigation stays inside it and passes through this method.
                view.loadUrl(productURL);

                // The load was made above, in place of the requested one.
                return true;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.d("APP-DEBUG", "TWebView Error Loading URL," + description + " URL:" + failingUrl);

                if (dialog != null)
                    dialog.cancel();

                // Loading this page fires onPageStarted again, giving a new dialog that
                // onPageFinished cancels.
                String html = AmazonEngine.getInstance().getLocalisedReloadPage();
                // Load local html page.
                view.loadData(html, "text/html", "UTF-8");


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Error");
                alertDialogBuilder.setMessage(description);
                alertDialogBuilder.setCancelable(true);
                AlertDialog errorDialog = alertDialogBuilder.create();
                errorDialog.show();
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // N/w latency calcs.
                pageLoadStart = System.currentTimeMillis ();

                // Cancels a dialog from a load that never finished, so only one shows at a time.
                if (dialog != null)
                    dialog.cancel();

                dialog = new ProgressDialog(getActivity());
                Resources res = getActivity().getResources();
                dialog.setMessage(res.getString(R.string.loading_message));
                // Non-cancelable, so it stays until the page finishes or fails.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog != null)
                    dialog.cancel(); // We are hiding dialog here.

                // N/w latency calcs.
                pageLoadEnd = System.currentTimeMillis ();
                // Integer division drops the fraction: start 1000 and end 3500 give 2500 / 1000 =
                // 2 secs, and loads under a second log 0.
                Logger.d ("APP-DEBUG", "Page Latency:"+ (pageLoadEnd - pageLoadStart)/1000 + " secs.");
            }
        });
        tWebView.setOnKeyListener (new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Staying false lets the key pass on, so back with no web history reaches the
                // activity's normal back handling.
                boolean result = false;
                Logger.d("APP_DEBUG", "OnKey is called..");
                WebView webView = (WebView)v;
                // The back key press steps the web view back a page when it has history, and is
                // then consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    Logger.d ("APP_DEBUG", "WEBFragment will go back...");
                    // Back is consumed only when the web view has a page to return to.
                    if (webView.canGoBack ()) {
                        webView.goBack ();
                        result = true;
                    }
                }
                else if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                            if(webView.canGoBack()){
                                Logger.d("APP-DEBUG", "Web page going back.");
                                webView.goBack();
                                result = true;
                            }
                            break;
                    }
                }
                return result;
            }
        });

        // The first load runs only after the clients, user agent and cookies are in place.
        AmazonEngine engine = AmazonEngine.getInstance();
        String url = engine.getProductURL(product);
        tWebView.loadUrl (url);
        // Set last so getWebView returns null until the view is fully set up.
        mIsWebViewAvailable = true;
        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        // LOGIN_REQUEST is the login from a sign-in link. Success reloads the product page,
        // cancel leaves the page as it is, and other result codes do nothing.
        switch (requestCode)
        {
            case TabActionBarActivity.LOGIN_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                {
                    Logger.d ("APP_DEBUG", "Login OK");
                    AmazonEngine engine = AmazonEngine.getInstance();
                    String url = engine.getProductURL(product);
                    // Reloads the same product URL as the first load.
                    tWebView.loadUrl(url);
                    break;
                }
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    Logger.d ("APP_DEBUG", "Login is Cancelled");
                    break;
                }
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        // Pauses the web view together with the fragment; onResume resumes it before
        // super.onResume.
        tWebView.onPause ();
    }

    @Override
    public void onResume () {
        tWebView.onResume ();
        Logger.d("APP_DEBUG", "RentalFragment onResume");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Only the flag is cleared; the web view is destroyed in onDestroy or replaced in the next
        // onCreateView.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Guarded because onCreateView may never have run; nulling it keeps the check in
        // onCreateView from destroying it twice.
        if (tWebView != null) {
            tWebView.destroy();
            tWebView = null;
        }
        super.onDestroy();
    }

    public WebView getWebView() {
        // Returns null before the view is created or after it is torn down, so callers must check.
        return mIsWebViewAvailable ? tWebView : null;
    }
}
