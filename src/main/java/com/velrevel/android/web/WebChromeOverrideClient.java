package com.velrevel.android.web;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the product web view; WebChromeClient's handling of JavaScript dialogs,
 * titles and progress is enough.
 */
class WebChromeOverrideClient extends WebChromeClient {
}
