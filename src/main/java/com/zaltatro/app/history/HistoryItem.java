/*
 * One history entry: type 0 marks a group, 100 a user.
 */
package com.zaltatro.app.history;

import java.io.Serializable;

public class HistoryItem implements Serializable {

	private static final long serialVersionUID = 1L;
	public long content_id;
	public String title;
	public String image_url;
	public int type;
}
