package com.zaltatro.app.photoupload;

import com.zaltatro.app.api.Photo;

import java.util.ArrayList;

public interface UploadCallback{
    /**
     * Gets the uploaded photos; uploaders that save no photo pass null.
     */
    void success(final ArrayList<Photo> users);
}
