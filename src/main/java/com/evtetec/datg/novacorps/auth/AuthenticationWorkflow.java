package com.evtetec.datg.novacorps.auth;

import android.content.Context;

import com.evtetec.datg.groot.Oops;
import com.evtetec.datg.novacorps.auth.models.Metadata;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import p1.t_2;

/**
 * Authentication operations, each taking a Context and returning a t_2; signOut and getMetadata
 * also declare key and algorithm exceptions.
 */
public interface AuthenticationWorkflow {
    t_2<? extends AuthenticationStatus> checkStatus(Context context) throws Oops;
    t_2<Boolean> signOut(Context context) throws Oops, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException;
    t_2<Metadata> getMetadata(Context context) throws Oops, InvalidKeyException, NoSuchAlgorithmException;
}
