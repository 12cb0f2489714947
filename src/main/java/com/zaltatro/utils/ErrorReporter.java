package com.zaltatro.utils;

public abstract class ErrorReporter {

    public interface CallBack {
        void report(Throwable throwable, String str, boolean forceReport);
    }

    public static CallBack callback;

    public static void report(Throwable throwable) {
        report(throwable, null, false);
    }
    public static void report(Throwable throwable, String str, boolean forceReport) {
        if (callback == null) return;
        callback.report(throwable, str, forceReport);
    }
    public static void setCallback(CallBack callback) {
        ErrorReporter.callback = callback;
    }
}
