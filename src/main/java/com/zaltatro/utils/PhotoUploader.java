/*
 * Uploads one photo as a multipart/form-data POST and returns the server's JSON reply.
 * composeMessage builds the body twice: once into a byte-counting stream to get the exact length
 * for fixed-length streaming, and once into the connection. Both input streams must yield the same
 * bytes, or the body that is sent will not match the declared length.
 */
package com.zaltatro.utils;

import android.util.Log;

import com.zaltatro.app.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {
    public final String photo_name;
    public final String file_name;

    public PhotoUploader(String photo_name, String file_name) {
        this.photo_name = photo_name;
        this.file_name = file_name;
    }

    public final void composeMessage(InputStream photo, OutputStream out, UploadProgressListener listener) throws IOException {
        MultipartMessage msg = new MultipartMessage(out);
        msg.setParameter(photo_name, file_name, photo, listener);
        msg.finish();
    }

    /**
     * Consumes photo fully, and no progress is reported while the bytes are counted.
     */
    public final int getContentLength(InputStream photo) throws IOException {
        ByteCountingOutputStream bcos = new ByteCountingOutputStream();
        composeMessage(photo, bcos, null);
        return (int) bcos.size();
    }

    public JSONObject upload(InputStream photoForLength, InputStream photo, String upload_server, UploadProgressListener listener) throws IOException, JSONException {
        String str = Utils.convertStreamToString(upload1(photoForLength, photo, upload_server, listener));
        Log.i("Kate.PhotoUploader", "response=" + str);
        return new JSONObject(str);
    }

    // The first stream is consumed to measure the message size, the second one is actually sent
    public InputStream upload1(InputStream photoForLength, InputStream photo, String upload_server, UploadProgressListener listener) throws IOException {
        URL url = new URL(upload_server);
        HttpURLConnection hc = ProxyManager.getConnection(url);
        hc.setDoOutput(true);
        hc.setRequestMethod("POST");
        UserAgent.set(hc);
        int length = getContentLength(photoForLength);
        if (listener != null)
            listener.setTotalAmount(length);
        hc.setFixedLengthStreamingMode(length);
        // The header boundary must be the one MultipartMessage writes between parts, or the server
        // cannot split the body.
        String boundary = MultipartMessage.getBoundary();
        String contentType = "multipart/form-data; boundary=" + boundary;
        hc.setRequestProperty("Content-Type", contentType);
        OutputStream out = hc.getOutputStream();
        try {
            composeMessage(photo, out, listener);
        } catch (IOException e) {
            Helper.closeStream(out);
            hc.disconnect();
            throw e;
        }
        out.close();
        // Returns the response body unread. upload turns it into a string and parses it as a
        // single JSON object, throwing JSONException otherwise.
        return hc.getInputStream();
    }
}
