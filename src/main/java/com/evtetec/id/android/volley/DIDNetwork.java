/*
 * Answers a cacheable request from its attached cache entry, as a not-modified response, when the
 * device reports no connectivity. In every other case it defers to BasicNetwork's normal network
 * path. VolleyManager builds it over a HurlStack.
 */
package com.evtetec.id.android.volley;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDWebUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DIDNetwork extends BasicNetwork {

    private static final String TAG = DIDNetwork.class.getSimpleName();

    /**
     * Byte limit for the ByteArrayPool that BasicNetwork reuses for response buffers.
     */
    private static int DEFAULT_POOL_SIZE = 4096;
    private final Context context;

    DIDNetwork(BaseHttpStack httpStack, Context context) {
        super(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE));
        this.context = context;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {

        // The network is skipped only when both hold: the request allows caching and DIDWebUtils
        // reports no connection.
        boolean shouldRetrieveFromCache = request.shouldCache() && !DIDWebUtils.isConnected(context);
        if (shouldRetrieveFromCache) {
            DIDLogger.i(TAG, "Cached response returned.  No Network Connectivity for Url=" + request.getUrl());
            byte[] data = null;
            Map<String, String> headers = new HashMap<>();
            Cache.Entry entry = request.getCacheEntry();
            // With no cache entry, the response carries null data and empty headers.
            if(entry != null) {
                data = entry.data;
                headers.putAll(request.getCacheEntry().responseHeaders);
            }
            // Status 304 with notModified set to true marks the result as cached data rather than
            // a fresh server reply.
            NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, data, headers, true);
            return response;
        }
        return super.performRequest(request);
    }
}
