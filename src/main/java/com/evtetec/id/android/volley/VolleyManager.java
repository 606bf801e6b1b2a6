/*
 * Lazily creates one process-wide holder for a started Volley RequestQueue and a user-agent
 * string. The queue pairs a disk cache in the app cache directory with DIDNetwork over a
 * HurlStack, which on API 19 and below gets a TLS socket factory. It runs four network threads and
 * delivers results on its own background HandlerThread rather than the main thread. Callers add
 * requests under a tag and can cancel them by that tag.
 */
package com.evtetec.id.android.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDUtils;

import java.io.File;

public class VolleyManager
{
    private static final String TAG = VolleyManager.class.getSimpleName();

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Static, but assigned only in the constructor, so it is null until getInstance has run once.
     */
    private static String userAgent;

    private static VolleyManager manager;

    private RequestQueue requestQueue;

    protected VolleyManager(Context context) {
        // The application context keeps the long-lived queue from holding an Activity.
        this.requestQueue = initRequestQueue(context.getApplicationContext());

        userAgent = initUserAgent(context);
    }

    public static synchronized VolleyManager getInstance(Context context)
    {
        // Only the first caller's context is used; later contexts are ignored.
        if(manager == null)
        {
            manager = new VolleyManager(context);
        }
        return manager;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    private RequestQueue initRequestQueue(Context context) {
        File cacheDir = context.getCacheDir();

        HurlStack stack;

        // If building the TLS socket factory throws, a plain HurlStack is used instead.
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                // On API 19 and below, enable TLS 1.2 through a custom socket factory
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (Exception exception) {
                DIDLogger.e(TAG, "Unable to initialize HttpStack with TLS 1.2", exception);
                stack = new HurlStack();
            }
        } else {
            stack = new HurlStack();
        }

        DIDNetwork network = new DIDNetwork(stack, context);

        // Response and error callbacks run on this thread, so listeners must not touch views
        // directly.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        ExecutorDelivery delivery = new ExecutorDelivery(new Handler(handlerThread.getLooper()));

        final RequestQueue queue =
            new RequestQueue(new DiskBasedCache(cacheDir), network, DEFAULT_NETWORK_THREAD_POOL_SIZE,
                delivery);
        // Started here, so requests added later are dispatched at once.
        queue.start();
        return queue;
    }

    private String initUserAgent(Context context) {
        StringBuilder userAgentBuilder = new StringBuilder("OneID/3.29.1");

        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            // When the package lookup succeeds, the default prefix is replaced. For example,
            // package com.example.app with versionCode 12 gives "com.example.app/12 (Android
            // <release>; <brand> <model>) OneID/3.29.1".
            userAgentBuilder = new StringBuilder(packageName + "/" + info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {}

        userAgentBuilder.append(" (Android ").append(Build.VERSION.RELEASE)
            .append("; ").append(Build.BRAND).append(' ').append(Build.MODEL)
            .append(")").append(" OneID/").append("3.29.1");

        return userAgentBuilder.toString();
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        if (req != null) {
            DIDLogger.d(TAG, "request: " + req.getUrl());
            // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels
            // those requests. A null request is ignored.
            req.setTag(DIDUtils.isNullOrEmpty(tag) ? TAG : tag);
            requestQueue.add(req);
        }
    }

    public void cancelPendingRequests(Object tag) {

        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
