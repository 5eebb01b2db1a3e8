package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import timber.log.Timber;

/**
 * VK sign-in: the OAuth implicit flow in a WebView. The redirect to blank.html carries
 * access_token and user_id in its fragment; they go back as the "token" (String) and "user_id"
 * (long) extras with RESULT_OK. A redirect without them (VK's error) or a back press gives
 * RESULT_CANCELED.
 */
public class VkLoginActivity extends Activity {
    static final String APP_ID = "YOUR_VK_APP_ID";
    static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that any exit other than a redirect carrying a token returns
        // RESULT_CANCELED. That covers a back press, a VK error or the activity being finished.
        setResult(RESULT_CANCELED);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading blank.html itself, since the
                // activity finishes instead.
                return handleUrl(url);
            }
        });
        // response_type=token puts the token in the redirect's fragment rather than its query. The
        // offline scope asks for a token that does not expire.
        webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + APP_ID
                + "&scope=groups,photos,offline&display=mobile&response_type=token&v=5.21"
                + "&redirect_uri=" + Uri.encode(REDIRECT_URL));
    }

    /**
     * Ends the screen on the redirect, with the token when it carries one. Returns true when the
     * URL was the redirect.
     */
    boolean handleUrl(String url) {
        if (!url.startsWith(REDIRECT_URL)) {
            // Every URL except the redirect is loaded by the WebView as usual.
            return false;
        }
        // The fragment's parameters are read as a query's.
        Uri uri = Uri.parse(url.replaceFirst("#", "?"));
        String token = uri.getQueryParameter("access_token");
        String userId = uri.getQueryParameter("user_id");
        if (token != null && userId != null) {
            // user_id goes out as a long, so callers must read it with getLongExtra.
            setResult(RESULT_OK, new Intent().putExtra("token", token).putExtra("user_id", Long.parseLong(userId)));
        } else {
            Timber.d("VK login failed: %s", url);
        }
        // Any redirect ends the screen. Without a token the result is still the RESULT_CANCELED
        // set in onCreate.
        finish();
        return true;
    }
}
