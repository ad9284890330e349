package com.velrevel.android.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that the app's layouts inflate (id web_engine).
 */
public class TWebView extends WebView {

    public TWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
