package com.evtetec.datg.novacorps.geo;

import android.content.Context;

import p1.t_2;

/**
 * Starts the workflow with a Context and yields its GeoStatus through t_2.
 */
public interface GeoWorkflow {
    t_2<GeoStatus> start(Context context);
}
