/*
 * Reports a video upload's outcome: success with video id and access key, or fail.
 */
package com.zaltatro.app.photoupload;

public interface VideoUploadCallback {
	void success(long video_id, String access_key);
	void fail();
}
