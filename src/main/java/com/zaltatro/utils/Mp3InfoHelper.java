/*
 * Reads a remote file's size from the HTTP response headers. getLength opens a connection through
 * ProxyManager on a new thread, sets the user agent and 30-second connect and read timeouts,
 * connects, and passes the Content-Length value to the callback.
 */
package com.zaltatro.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Mp3InfoHelper {

    public final Mp3InfoCallback callback;
    
    public Mp3InfoHelper(Mp3InfoCallback callback) {
        this.callback = callback;
    }
    
    public void getLength(String url){
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = ProxyManager.getConnection(new URL(url));
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    UserAgent.set(connection);
                    connection.connect();
                    // getContentLength returns -1 when the server sends no length, and that -1 is
                    // passed on unchanged. The callback runs on this worker thread, not the UI
                    // thread.
                    long size = connection.getContentLength();
                    if(callback != null)
                        callback.completed(size);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(connection != null)
                        connection.disconnect();
                }
            }
        }.start();
    }
    
    public interface Mp3InfoCallback{
        void completed(long size);
    }
}
