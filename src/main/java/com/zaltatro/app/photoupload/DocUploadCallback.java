/*
 * Receives document upload results; success is required, while the file-level error handler is
 * optional.
 */
package com.zaltatro.app.photoupload;

import java.io.File;

public abstract class DocUploadCallback {
    abstract public void success(Object result);

    public void error(File file) {
    }
}
