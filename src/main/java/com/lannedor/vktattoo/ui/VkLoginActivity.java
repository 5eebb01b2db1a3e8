package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * VK sign-in: the OAuth implicit flow in a WebView. The redirect to blank.html carries
 * access_token and user_id in its fragment; they go back as the "token" (String) and "user_id"
 * (long) extras with RESULT_OK. An error redirect or a back press gives RESULT_CANCELED.
 */
public class VkLoginActivity extends Activity {
    static final String APP_ID = "YOUR_VK_APP_ID";
    static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

    private boolean done;

    static String buildAuthorizeUrl(String appId) {
        return "https://oauth.vk.com/authorize?client_id=" + appId
                + "&scope=groups,photos,offline&display=mobile&response_type=token&v=5.21"
                + "&redirect_uri=" + Uri.encode(REDIRECT_URL);
    }

    /**
     * The parameters in the fragment (after '#') of a redirect URL, e.g.
     * "...blank.html#access_token=abc&expires_in=0&user_id=42" gives access_token=abc,
     * expires_in=0, user_id=42. A URL without a fragment gives an empty map.
     */
    public static Map<String, String> parseFragment(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int hash = url == null ? -1 : url.indexOf('#');
        if (hash < 0) {
            return params;
        }
        for (String pair : url.substring(hash + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    /**
     * The sign-in result for a redirect URL: an Intent with "token" and "user_id" when the URL
     * carries an access token and a numeric user id, else null.
     */
    public static Intent parseResult(String url) {
        Map<String, String> params = parseFragment(url);
        String token = params.get("access_token");
        String userId = params.get("user_id");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            return new Intent().putExtra("token", token).putExtra("user_id", Long.parseLong(userId));
        } catch (NumberFormatException e) {
            Timber.e(e, "Bad VK user id");
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!handleUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        webView.loadUrl(buildAuthorizeUrl(APP_ID));
    }

    /**
     * Ends the screen on the redirect: with the token, or cancelled when VK reports an error.
     * Returns true when the URL was the redirect.
     */
    boolean handleUrl(String url) {
        if (done || url == null) {
            return done;
        }
        Intent result = parseResult(url);
        if (result != null) {
            done = true;
            setResult(RESULT_OK, result);
            finish();
        } else if (url.startsWith(REDIRECT_URL) && (url.contains("error=") || url.contains("#"))) {
            Timber.d("VK login failed: %s", url);
            done = true;
            setResult(RESULT_CANCELED);
            finish();
        }
        return done;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
