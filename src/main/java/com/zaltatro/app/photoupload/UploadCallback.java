package com.zaltatro.app.photoupload;

import java.util.ArrayList;

public interface UploadCallback{
    /**
     * Raw ArrayList; this interface does not fix the element type.
     */
    void success(final ArrayList users);
}
