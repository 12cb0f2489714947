/*
 * Notified once a story is saved; both story uploaders pass null.
 */
package com.zaltatro.app.photoupload;

import com.zaltatro.app.api.Story;

public interface StoryUploadCallback{
    void success(Story message);
}
