package com.zaltatro.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import com.zaltatro.app.R;

public class FingerprintManager {

    public final Activity activity;
    public final Callback callback;
    public CancellationSignal cancellationSignal;

    public FingerprintManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static boolean isHardwareDetected(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return false;

        android.hardware.fingerprint.FingerprintManager fingerprintManager = (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) return false;
        return fingerprintManager.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return false;

        android.hardware.fingerprint.FingerprintManager fingerprintManager = (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancelIdentify() {
        if (Build.VERSION.SDK_INT < 23) return;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < 23) return;
        cancellationSignal = new CancellationSignal();
        android.hardware.fingerprint.FingerprintManager.AuthenticationCallback authenticationCallback = new android.hardware.fingerprint.FingerprintManager.AuthenticationCallback() {


            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (callback != null) {
                    callback.error(errString.toString());
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                if (callback != null) {
                    callback.error(helpString.toString());
                }
            }

            @Override
            public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                String errString = activity.getString(R.string.fingerprint_authentication_failed);
                if (callback != null) {
                    callback.error(errString);
                }

            }
        };

        android.hardware.fingerprint.FingerprintManager fingerprintManager = (android.hardware.fingerprint.FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
    }

    public interface Callback {

        void error(String text);
        void success();
    }
}
