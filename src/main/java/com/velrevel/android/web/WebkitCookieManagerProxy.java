/*
 * Makes the cookies of java.net requests and of web views one set: put writes response cookies
 * into the webkit CookieManager and get reads the request header back from it. The store and
 * policy handed to the superclass are not consulted by these two overrides.
 */
package com.velrevel.android.web;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default CookieHandler of the app: keeps the cookies of java.net requests in
 * android.webkit.CookieManager, so that the app's HTTP requests and its web views share them.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Without a URI or headers there is nothing to store.
        if (uri == null || responseHeaders == null)
            return;
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are compared without case, and both Set-Cookie forms are taken; each
            // value is stored separately under the full URI.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue())
                    webkitCookieManager.setCookie(uri.toString(), cookie);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // The webkit manager returns all matching cookies already joined, e.g. "a=1; b=2", so one
        // Cookie header carries them.
        String cookie = webkitCookieManager.getCookie(uri.toString());
        // No cookies means an empty map, so no Cookie header is added.
        if (cookie == null)
            return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
