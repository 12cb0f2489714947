/*
 * Writes a multipart/form-data body straight to an output stream. Callers write one file part per
 * setParameter call and then call finish, which emits the closing boundary. Each part is the
 * boundary, a Content-Disposition line with name and filename, a Content-Type guessed from the
 * filename, a blank line, the piped bytes and a line break. The fixed boundary from getBoundary
 * has to match the one declared in the request's Content-Type header.
 */
package com.zaltatro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartMessage {
    public final OutputStream os;
    public static String getBoundary(){
        return "---------------------------gc0p4Jq0M2Yt08jU534c0p";
    }

    public MultipartMessage(final OutputStream os) {
        this.os = os;
    }

    public void finish() throws IOException {
        // Produces "--", the boundary, "--" and CRLF, the terminator that marks the last part.
        boundary();
        writeln("--");
    }

    public final void boundary() throws IOException {
        write("--");
        write(getBoundary());
    }

    /**
     * Matches only on how the name ends, ignoring case: "Photo.JPG" gives image/jpeg, and
     * unrecognised names fall back to application/octet-stream.
     */
    public final String guessContentType(String filename) {
        String mime = "application/octet-stream";
        String lower = filename.toLowerCase();
        if (lower.endsWith("jpg") || lower.endsWith("jpeg"))
            mime = "image/jpeg";
        else if (lower.endsWith("png"))
            mime = "image/png";
        else if (lower.endsWith("gif"))
            mime = "image/gif";
        else if (lower.endsWith("3gp"))
            mime = "video/3gp";
        else if (lower.endsWith("mp3"))
            mime = "audio/mpeg";
        else if (lower.endsWith("mp4"))
            mime = "video/mp4";
        return mime;
    }

    public static void pipe(InputStream in, OutputStream out, UploadProgressListener progress) throws IOException {
        final byte[] buf = new byte[50000];
        int read;
        int total=0;
        // Locking on the input stream keeps two pipe calls from reading the same stream at the
        // same time.
        synchronized (in) {
            // Copies until read returns -1. total counts only bytes written before the current
            // chunk, so the first progress call reports 0.
            while ((read = in.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, read);
                if(progress != null)
                    progress.publishProgress(total);
                total += read;
            }
        }
        out.flush();
    }

    public final void writeName(String name) throws IOException {
        // This line break ends the boundary line written just before it.
        newline();
        write("Content-Disposition: form-data; name=\"");
        write(name);
        write('"');
    }
    public void newline() throws IOException {
        write("\r\n");
    }

    public void setParameter(String name, String filename, InputStream is, UploadProgressListener progress) throws IOException {
        boundary();
        writeName(name);
        write("; filename=\"");
        write(filename);
        write('"');
        newline();
        write("Content-Type: ");
        String type = guessContentType(filename);
        writeln(type);
        newline();
        pipe(is, os, progress);
        newline();
    }

    public void write(char c) throws IOException
    {
        // OutputStream.write(int) keeps only the low 8 bits, so this fits ASCII characters such as
        // the quote mark.
        os.write(c);
    }

    public void write(String s) throws IOException
    {
        // getBytes encodes header text and names with the platform default charset.
        os.write(s.getBytes());
    }
    public void writeln(String s) throws IOException{
        write(s);
        newline();
    }
}
