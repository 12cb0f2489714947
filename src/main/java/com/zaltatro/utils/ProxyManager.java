/*
 * Keeps HTTP proxy settings in the default shared preferences and applies them in three places:
 * HttpURLConnections built by getConnection, the static proxy fields on Api, and WebView, whose
 * framework internals are reached by reflection. A proxy is used only when the enabled flag is
 * set, the server is non-empty and the port is non-zero. Only setEnabled refreshes Api's fields,
 * so setServer and setPort should come before it, or putProxyToApi must be called afterwards.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public abstract class ProxyManager {

    public static boolean getEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("proxy_enabled", false);
    }

    public static void setEnabled(boolean val) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("proxy_enabled", val).apply();
        // Pushes the new flag and the stored server and port into Api right after saving. apply()
        // writes to disk asynchronously, but the in-memory preferences already hold the new value.
        putProxyToApi();
    }

    public static String getServer() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("proxy_server", "");
    }

    public static void setServer(String val) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("proxy_server", val).apply();
    }

    public static int getPort() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("proxy_port", 0);
    }

    public static void setPort(int val) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("proxy_port", val).apply();
    }

    public static int getProxyType() {
        return 1;
    }

    public static String getProxyAddr() {
        return getServer();
    }

    public static Integer getProxyPort() {
        return getPort();
    }

    public static HttpURLConnection getConnection(URL url) throws IOException {
        String addr = getProxyAddr();
        Integer port = getProxyPort();

        // For example, enabled with a server set but port 0 opens a direct connection, and so does
        // a disabled flag with a full address.
        boolean enabled = getEnabled() && !TextUtils.isEmpty(addr) && port != null && port != 0;
        if (!enabled)
            return (HttpURLConnection) url.openConnection();

        // This is always an HTTP proxy. InetSocketAddress throws IllegalArgumentException for a
        // port outside 0–65535.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(addr, port));
        return (HttpURLConnection) url.openConnection(proxy);
    }

    public static boolean setProxy(WebView webView, String addr, int port) {
        // API 18 and below use the WebViewClassic internals
        if (Build.VERSION.SDK_INT <= 18)
            return setProxyJB(webView, addr, port);

        return setProxyKKPlus(webView, addr, port);
    }

    /**
     * Walks from WebView to WebViewClassic, WebViewCore and BrowserFrame, then to its
     * JWebCoreJavaBridge. It then calls updateProxy with a ProxyProperties built from host and
     * port and no exclusion list. Any missing class, missing member or failed call is logged and
     * yields false.
     */
    public static boolean setProxyJB(WebView webView, String addr, int port) {
        Log.d("Kate.ProxyManager", "Setting proxy with 4.1 - 4.3 API.");

        try {
            Class webViewClass = Class.forName("android.webkit.WebView");
            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Class jWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

            Method fromWebView = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);
            Field mWebViewCore = webViewClassicClass.getDeclaredField("mWebViewCore");
            Field mBrowserFrame = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Field sJavaBridge = browserFrameClass.getDeclaredField("sJavaBridge");

            Object webViewClassic = fromWebView.invoke(null, webView);
            Object webViewCore = getFieldValueSafely(mWebViewCore, webViewClassic);
            Object browserFrame = getFieldValueSafely(mBrowserFrame, webViewCore);
            Object javaBridge = getFieldValueSafely(sJavaBridge, browserFrame);

            Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

            Method updateProxy = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

            updateProxy.invoke(javaBridge, proxyPropertiesCtor.newInstance(addr, port, null));

        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
            return false;
        }

        Log.d("Kate.ProxyManager", "Setting proxy with 4.1 - 4.3 API successful!");
        return true;
    }

    /**
     * Makes the field readable for one get, then restores its previous accessibility flag.
     */
    public static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    /**
     * Set Proxy for Android KitKat and above
     *
     * @param webView web view whose application context is notified
     * @param host    proxy host address
     * @param port    proxy port number
     */
    public static boolean setProxyKKPlus(WebView webView, final String host, final int port) {
        // Sets the JVM-wide http and https proxy properties. It then makes WebView reread them by
        // delivering a PROXY_CHANGE intent to every registered receiver whose class name contains
        // ProxyChangeListener. The properties also affect other code in the process that relies on
        // the default proxy selector.
        Log.d("Kate.ProxyManager", "Setting proxy with >= 4.4 API.");

        final Context appContext = webView.getContext().getApplicationContext();
        // These are set before the reflection, so they stay in effect even when the method returns
        // false.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            Class applictionClass = Class.forName("android.app.Application");
            // Reads the application's LoadedApk, whose mReceivers is an ArrayMap from context to
            // an ArrayMap keyed by receiver.
            Field mLoadedApkField = applictionClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            Object receivers = mReceiversField.get(mloadedApk);
            for (Object receiverMap : ((ArrayMap) receivers).values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        // Calls onReceive directly on the app's own receiver instead of
                        // broadcasting, using a bare intent that carries no extras.
                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            // Returns true even when no matching receiver was found.
            Log.d("Kate.ProxyManager", "Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same completeness checks as getConnection. The boolean from setProxy is ignored,
     * and nothing is changed when the proxy is off or incomplete.
     */
    public static void setProxyIfRequired(WebView webView) {
        if (ProxyManager.getEnabled()) {
            String addr = getProxyAddr();
            Integer port = ProxyManager.getProxyPort();
            if (!TextUtils.isEmpty(addr) && port != null && port != 0)
                ProxyManager.setProxy(webView, addr, port);
        }
    }

    /**
     * This is a snapshot only: Api does not see later setServer or setPort calls until this runs
     * again.
     */
    public static void putProxyToApi() {
        Api.proxy_enabled = getEnabled();
        Api.proxy_addr = getProxyAddr();
        Api.proxy_port = getProxyPort();
    }
}
