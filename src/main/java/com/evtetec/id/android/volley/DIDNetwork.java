package com.evtetec.id.android.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.a_2;
import com.android.volley.h;
import com.android.volley.n.b_2;
import com.android.volley.n.c_2;
import com.android.volley.n.d_2;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDWebUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DIDNetwork extends c_2 {

    private static final String TAG = DIDNetwork.class.getSimpleName();

    private static int DEFAULT_POOL_SIZE = 4096;
    private final Context context;

    DIDNetwork(b_2 httpStack, Context context) {
        super(httpStack, new d_2(DEFAULT_POOL_SIZE));
        this.context = context;
    }

    @Override
    public h performRequest(Request<?> request) throws VolleyError {

        // Cacheable requests skip the network entirely while the device is offline; online, or for
        // non-cacheable requests, the normal network path runs.
        boolean shouldRetrieveFromCache = request.shouldCache() && !DIDWebUtils.isConnected(context);
        if (shouldRetrieveFromCache) {
            DIDLogger.i(TAG, "Cached response returned.  No Network Connectivity for Url=" + request.getUrl());
            byte[] data = null;
            Map<String, String> headers = new HashMap<>();
            a_2.a_3 entry = request.getCacheEntry();
            // Without a cache entry the offline result still carries status 304, with null data
            // and empty headers.
            if(entry != null) {
                data = entry.a;
                headers.putAll(request.getCacheEntry().g);
            }
            // Status 304 is used for both cases, with or without cached data.
            h response = new h(HttpURLConnection.HTTP_NOT_MODIFIED, data, headers, true);
            return response;
        }
        return super.performRequest(request);
    }
}
