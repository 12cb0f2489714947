/*
 * Wraps one photo, video or document for layout, with position, size and ratio fields that callers
 * fill in.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Video;

public class PhotoPlace {
	public  Photo photo;
	public  Video video;
	public  Document doc;
	public int x, y, width, height;
	public float ratio;
	/**
	 * 0 for a photo, 1 for a video, 2 for a document, fixed by the constructor used.
	 */
	public final int type;
	public PhotoPlace(Photo photo) {
		super();
		this.photo = photo;
		type=0;
	}
	public PhotoPlace(Video video) {
		super();
		this.video = video;
		type=1;
	}
	public PhotoPlace(Document doc) {
		super();
		this.doc = doc;
		type=2;
	}
}
