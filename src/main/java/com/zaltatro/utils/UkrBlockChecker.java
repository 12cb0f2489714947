package com.zaltatro.utils;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Tells whether a site that is blocked on a direct connection opens through the proxy that the
 * user typed in the proxy settings.
 */
public abstract class UkrBlockChecker {

    /**
     * Uses the typed server and port even while the proxy is switched off, so the settings can be
     * tried before they are turned on. Any answer below 400 counts as reachable; no proxy, a
     * network error or a timeout counts as not.
     */
    public static boolean checkUrlWithProxyOkHttp(String url) {
        String server = ProxyManager.getServer();
        int port = ProxyManager.getPort();
        if (TextUtils.isEmpty(server) || port <= 0 || port > 65535)
            return false;
        HttpURLConnection connection = null;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server, port));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            Log.i("Kate.UkrBlockChecker", "code=" + code);
            return code > 0 && code < 400;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
