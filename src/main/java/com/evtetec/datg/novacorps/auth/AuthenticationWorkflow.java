package com.evtetec.datg.novacorps.auth;

import android.content.Context;

import com.evtetec.datg.groot.Oops;
import com.evtetec.datg.novacorps.auth.models.Metadata;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import io.reactivex.Single;

/**
 * Authentication operations, each taking a Context and returning a Single; signOut and getMetadata
 * also declare key and algorithm exceptions.
 */
public interface AuthenticationWorkflow {
    Single<? extends AuthenticationStatus> checkStatus(Context context) throws Oops;
    Single<Boolean> signOut(Context context) throws Oops, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException;
    Single<Metadata> getMetadata(Context context) throws Oops, InvalidKeyException, NoSuchAlgorithmException;
}
