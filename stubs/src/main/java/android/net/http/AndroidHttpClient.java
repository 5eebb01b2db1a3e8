// Stand-in for android.net.http.AndroidHttpClient of the platform's org.apache.http.legacy library
// (not in Robolectric's android-all, and on devices only with the manifest's uses-library): the
// HttpClient that ParseTwitterUtils' OAuth sign-in makes with newInstance. A plain httpclient 4.x
// client with the given user agent.
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(String userAgent) {
        getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    /**
     * The context is ignored here; the platform client uses it for an SSL session cache.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }
}
