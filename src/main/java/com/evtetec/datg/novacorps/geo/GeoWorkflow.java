package com.evtetec.datg.novacorps.geo;

import android.content.Context;

import io.reactivex.Single;

/**
 * Starts the workflow with a Context and yields its GeoStatus through Single.
 */
public interface GeoWorkflow {
    Single<GeoStatus> start(Context context);
}
