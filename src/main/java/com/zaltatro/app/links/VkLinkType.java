/*
 * Kinds of parsed link; topic and wall results switch to their comment kinds when a reply number
 * is present.
 */
package com.zaltatro.app.links;

public
enum VkLinkType
{
	PHOTO,
	ALBUM,
	PROFILE,
	GROUP,
	TOPIC,
	DOMAIN,
	WALL_POST,
	PAGE,
	ALBUMS,
	DIALOG,
	EXTERNAL_LINK,
	WALL,
	MAIL,
	VIDEO,
	WALL_COMMENT,
	TOPIC_COMMENT,
	AUDIO_PLAYLIST,
	ARTICLE,
	MARKET_ITEM,
	POLL,
	CHAT_INVITE,
	VKCC,
	MARKET_ALBUM,
	MARKET,
	VIDEO_ALBUM,
	STORY

}
