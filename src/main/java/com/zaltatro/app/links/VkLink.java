/*
 * Holds one parse result: a link kind plus string fields, filled only as that kind needs and
 * otherwise left null.
 */
package com.zaltatro.app.links;

public class VkLink
{
	public VkLinkType type;

	public String id;
	public String access_key;
	public String photo;
	public String owner_id;
	public String album_id;
	public String domain;
	public String link;
	public String topic_id;
	public String comment_id;

	public
	VkLink (VkLinkType _type)
	{
		this.type = _type;
	}

}
