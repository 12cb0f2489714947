/*
 * Sorts URL strings into typed link results, or null when a URL is not handled. parse first
 * rejects strings naming none of the known hosts, then returns null for a list of excluded site
 * sections. It maps the bare mail and im pages and short vk.cc links to fixed kinds. After that it
 * tries the specific parsers in a fixed order and returns the first non-null result. Each parser
 * runs one shared compiled pattern with find, so a match may sit anywhere in the string, and
 * copies capture groups into the result's fields.
 */
package com.zaltatro.app.links;

import com.zaltatro.app.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract so it is not instantiated directly; every member is static.
 */
public abstract class VkLinkParser
{

	// ____________________ PATTERNS ____________________ //
	public static final Pattern pattern_photo = Pattern.compile("(vk)?(vkontakte)?\\.(com)?(ru)?/(\\w)*(\\-)?(\\d)*(\\?z=)?photo(-?\\d*_\\d*)");
	/**
	 * Group 2 is the optional minus and group 3 the owner digits, kept apart so parseAlbum can
	 * reattach the sign; group 4 is the album number.
	 */
	public static final Pattern pattern_album = Pattern.compile("(vk.com|vkontakte.ru|vk\\.ru)/album(\\-)?(\\d*)_(\\d*)");
	public static final Pattern pattern_photos = Pattern.compile("(?:vk.com|vkontakte.ru|vk\\.ru)/photos(-?\\d*)");
	/**
	 * Anchored at both ends, so it matches only a bare profile URL such as vk.com/id123 with
	 * nothing after the digits.
	 */
	public static final Pattern pattern_profile_id = Pattern.compile("^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/id(\\d+)$");
	/**
	 * The trailing $ means any query or extra path after the club, event or public number stops
	 * the match; group 6 is that number.
	 */
	public static final Pattern pattern_group_id = Pattern.compile("(vk)?(vkontakte)?\\.(com)?(ru)?/(club|event|public)(\\d+)$");
	/**
	 * Group 4 is the optional post number; when present, parseTopic turns the result into a topic
	 * comment.
	 */
	public static final Pattern pattern_topic = Pattern.compile("(vk.com|vkontakte.ru|vk\\.ru)/topic\\-(\\d*)_(\\d*)(?:\\?post=(\\d*))?");
	/**
	 * Anchored at the start, so the host must open the string after the optional scheme and
	 * prefixes; group 1 takes letters, digits, underscores and dots, which fits almost any first
	 * path segment.
	 */
	public static final Pattern pattern_domain = Pattern.compile("^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/([\\w\\.]+)");
	public static final Pattern pattern_me = Pattern.compile("^(?:https?://)?vk.me/([\\w\\.]+)");
	/**
	 * An optional segment plus query ending in w= may come before wall, so links like
	 * feed?w=wall1_2 also match; group 3 is the optional reply number.
	 */
	public static final Pattern pattern_wall_post = Pattern.compile("(?:vk.com|vkontakte.ru|vk\\.ru)/(?:[\\w\\.\\d]+\\?(?:[\\w=&]+)?w=)?wall(\\-?\\d*)_(\\d*)(?:\\?reply=(\\d*))?");
	/**
	 * Here the owner in group 3 must start with a minus; group 4 is the page number.
	 */
	public static final Pattern pattern_page1 = Pattern.compile("(vk.com|vkontakte.ru|vk\\.ru)/(\\w+\\?w=)?page(\\-\\d+)_(\\d+)");
	/**
	 * Group 3 is the p value, up to the next ampersand or the end.
	 */
	public static final Pattern pattern_page2 = Pattern.compile("(vk.com|vkontakte.ru|vk\\.ru)/pages\\?oid=(\\-\\d+)&p=([^&]+)");
	/**
	 * The greedy middle group backtracks to the last to=, so group 3 holds everything after it,
	 * including any later parameters.
	 */
	public static final Pattern pattern_away = Pattern.compile("(?:vk\\.com|vkontakte\\.ru|vk\\.ru)/away(\\.php)?\\?(.*)to=(.+)");
	/**
	 * Group 5 is the sel value, which may be negative.
	 */
	public static final Pattern pattern_dialog = Pattern.compile("(vk)?(vkontakte)?\\.(com)?(ru)?/im\\?sel=(-?\\d+)");
	public static final Pattern pattern_albums = Pattern.compile("(?:vk\\.com|vk\\.ru)/albums(\\-?\\d+)");
	public static final Pattern pattern_wall = Pattern.compile("(?:vk.com|vkontakte.ru|vk\\.ru)/wall(\\-?\\d+)");
	public static final Pattern pattern_video = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/video(\\-?\\d*)_(\\d*)");
	/**
	 * An optional run of path or query characters may come before product, so product links inside
	 * a section page still match.
	 */
	public static final Pattern pattern_market_item = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/(?:[a-z0-9-_=?&]+)?product(\\-?\\d*)_(\\d*)");
	/**
	 * The minus is literal text here, so group 1 holds owner digits without a sign.
	 */
	public static final Pattern pattern_market_album = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/market-(\\d*)[?]section=album_(\\d*)");
	/**
	 * This also matches market album URLs, so parseMarketAlbum has to be tried before parseMarket.
	 */
	public static final Pattern pattern_market = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/market-(\\d*)");
	/**
	 * Some path must come before act= or z=; group 3 is the access_hash value and is null when
	 * absent.
	 */
	public static final Pattern pattern_playlist = Pattern.compile("(?:vk\\.com|vk\\.ru)/.+(?:act=|z=)audio_playlist(\\-?\\d*)_(\\d*)(?:&access_hash=(\\w+))?");
	/**
	 * Group 3 is an optional lowercase alphanumeric suffix after a second underscore, used as the
	 * access key.
	 */
	public static final Pattern pattern_playlist_2 = Pattern.compile("(?:vk\\.com|vk\\.ru)/music/(?:playlist|album)/(-?\\d*)_(\\d*)(?:_([a-z0-9]+))?");
	public static final Pattern pattern_poll = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/poll(\\-?\\d*)_(\\d*)");
	/**
	 * Has no groups; a match alone decides the kind.
	 */
	public static final Pattern pattern_chat_invite = Pattern.compile("(?:https?://)?vk.me/join/[\\w/]+");
	public static final Pattern pattern_story = Pattern.compile("(?:m\\.)?(?:vk.com|vk\\.ru)/story(\\-?\\d*)_(\\d*)");
	public static final Pattern pattern_video_album = Pattern.compile("(?:m\\.)?(?:vk.com|vkontakte.ru|vk\\.ru)/videos(\\-?\\d*)[?]section=album_(\\d*)");

	/**
	 * Returns null for unhandled or excluded URLs; url must not be null, since contains is called
	 * on it at once.
	 */
	public static
	VkLink parse (String url)
	{
		// Strings naming none of these hosts are rejected before any pattern runs.
		if (!url.contains("vk.com") && !url.contains("vkontakte.ru") && !url.contains("vk.me") && !url.contains("vk.cc") && !url.contains("vk.ru")) {
			return null;
		}

		if (url.contains("vk.com/images")) {
			return null;
		}

		if (url.contains("vk.com/search")) { // поиск
			return null;
		}

		// Feed links are kept only when they carry a photo, wall or page overlay, which later
		// parsers extract.
		if (url.contains("vk.com/feed")) { // лента
			if (!url.contains("?z=photo") && !url.contains("w=wall") && !url.contains("?w=page")) {
				return null;
			}
		}

		// Audio section links are kept only when they name a playlist.
		if (url.contains("vk.com/audio")) {
			if (!url.contains("audio_playlist")) {
				return null;
			}
		}

		if (url.contains("vk.com/friends")) {
			return null;
		}

		if (url.contains("vk.com/blog/")) {
			return null;
		}

		if (url.contains("vk.com/settings")) {
			return null;
		}

		if (url.contains("vk.com/artist/")) {
			return null;
		}

		if (url.contains("vk.com/invite/")) {
			return null;
		}

		// Pattern.matches must match the whole string, hence the leading and trailing .*; the
		// required digit after app separates these links from paths that only start with those
		// letters.
		if (Pattern.matches(".*vk.com/app\\d.*", url)) {
			return null;
		}

		if (Pattern.matches(".*vk.com/doc-?\\d.*", url)) {
			return null;
		}

		// endsWith drops only the bare section page, not longer paths that begin the same way.
		if (url.endsWith("vk.com/support")) {
			return null;
		}

		if (url.endsWith("vk.com/restore") || url.contains("vk.com/restore?")) {
			return null;
		}

		// Only a bare /page is dropped; numbered pages reach parsePage below.
		if (url.endsWith("vk.com/page")) {
			return null;
		}

		if (url.contains("vk.com/board")) {
			return null;
		}

		if (url.contains("vk.com/login") || url.contains("vk.ru/login")) {
			return null;
		}

		if (url.contains("vk.com/fave")) {
			return null;
		}

		if (url.contains("vk.com/bugs?") || url.endsWith("vk.com/bugs") || url.contains("vk.com/bugtracker?") || url.endsWith("vk.com/bugtracker")) {
			return null;
		}

		if (Pattern.matches(".*vk.com/note\\d.*", url)) {
			return null;
		}

		if (url.contains("vk.com/dev/")) {
			return null;
		}

		// Page edit views are dropped whatever the host.
		if (url.contains("/page") && url.contains("act=edit")) {
			return null;
		}

		if (url.endsWith("vk.com/stickers") || url.contains("vk.com/stickers?tab=")) {
			return null;
		}

		if (url.contains("vk.com/video_ext.php")) {
			return null;
		}

		// These pages give MAIL with no fields set; im?sel links fall through to parseDialog
		// further down.
		if (url.endsWith("vk.com/mail")) {
			return new VkLink(VkLinkType.MAIL);
		}

		if (url.endsWith("vk.com/im") || url.endsWith("vkontakte.ru/im")) {
			return new VkLink(VkLinkType.MAIL);
		}

		// Short vk.cc links give VKCC with no fields; the target is not resolved here.
		if (url.contains("vk.cc/")) {
			return new VkLink(VkLinkType.VKCC);
		}

		VkLink link;

		// Parsers run in this order and the first non-null result wins, so moving a call changes
		// the kind a URL gets when several patterns match it.
		link = parsePage(url);
		if (link != null) {
			return link;
		}

		link = parsePhoto(url);
		if (link != null) {
			return link;
		}

		link = parseAlbum(url);
		if (link != null) {
			return link;
		}

		link = parseProfileById(url);
		if (link != null) {
			return link;
		}

		link = parseGroupById(url);
		if (link != null) {
			return link;
		}

		link = parseTopic(url);
		if (link != null) {
			return link;
		}

		link = parseWallPost(url);
		if (link != null) {
			return link;
		}

		link = parseAway(url);
		if (link != null) {
			return link;
		}

		link = parseAudioPlaylist(url);
		if (link != null) {
			return link;
		}

		link = parseAudioPlaylist2(url);
		if (link != null) {
			return link;
		}

		// The substring check keeps parseDialog's loose pattern, whose host groups are all
		// optional, from running on other URLs.
		if (url.contains("/im?sel")) {
			link = parseDialog(url);
			if (link != null) {
				return link;
			}
		}

		link = parseAlbums(url);
		if (link != null) {
			return link;
		}

		link = parseWall(url);
		if (link != null) {
			return link;
		}

		link = parseVideo(url);
		if (link != null) {
			return link;
		}

		link = parsePhotos(url);
		if (link != null) {
			return link;
		}

		// Item and album run before parseMarket, because vk.com/market-5?section=album_7 would
		// otherwise match pattern_market and become MARKET with owner 5.
		link = parseMarketItem(url);
		if (link != null) {
			return link;
		}

		link = parseMarketAlbum(url);
		if (link != null) {
			return link;
		}

		link = parseMarket(url);
		if (link != null) {
			return link;
		}

		link = parseArticle(url);
		if (link != null) {
			return link;
		}

		link = parsePoll(url);
		if (link != null) {
			return link;
		}

		link = parseChatInvite(url);
		if (link != null) {
			return link;
		}

		link = parseStory(url);
		if (link != null) {
			return link;
		}

		link = parseVideoAlbum(url);
		if (link != null) {
			return link;
		}

		// For example, vk.com/album-1_2 also matches pattern_domain with domain album, so any new
		// specific parser belongs above this call.
		link = parseDomain(url);
		if (link != null) { // последним, потому что domain'ом может быть всё, что угодно (выше)
			return link;
		}

		// vk.me names are tried last; pattern_domain cannot match them because it needs one of its
		// listed hosts.
		link = parseVkMe(url);
		if (link != null) {
			return link;
		}

		return null;
	}

	/**
	 * Sign and number come from separate groups, so vk.com/album-12_34 gives owner_id -12 and
	 * album_id 34.
	 */
	public static
	VkLink parseAlbum (String url)
	{
		Matcher m = pattern_album.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.ALBUM);

		String signA = m.group(2);
		vk_link.owner_id = m.group(3);

		if (signA != null) {
			vk_link.owner_id = "-" + vk_link.owner_id;
		}

		vk_link.album_id = m.group(4);

		// Album numbers made only of zeros become fixed negative ids: 0 gives -6, 00 gives -7, 000
		// gives -15; any other value is kept as text.
		if (vk_link.album_id.equals("0")) {
			vk_link.album_id = Long.toString(-6);
		}

		if (vk_link.album_id.equals("00")) {
			vk_link.album_id = Long.toString(-7);
		}

		if (vk_link.album_id.equals("000")) {
			vk_link.album_id = Long.toString(-15);
		}

		return vk_link;
	}

	/**
	 * id keeps the sign, so albums-5 gives -5.
	 */
	public static
	VkLink parseAlbums (String url)
	{
		Matcher m = pattern_albums.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.ALBUMS);
		vk_link.id = m.group(1);
		return vk_link;
	}

	/**
	 * Only the /@ marker after the host is checked; no fields are filled.
	 */
	public static
	VkLink parseArticle (String url)
	{
		if (!url.contains("vk.com/@") && !url.contains("vk.ru/@")) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.ARTICLE);
		return vk_link;
	}

	/**
	 * For vk.com/audios1?z=audio_playlist-2_3&access_hash=ab the result has owner_id -2, id 3 and
	 * access_key ab.
	 */
	public static
	VkLink parseAudioPlaylist (String url)
	{
		Matcher m = pattern_playlist.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.AUDIO_PLAYLIST);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		vk_link.access_key = m.group(3);
		return vk_link;
	}

	/**
	 * Fills the same fields as parseAudioPlaylist, from the music path: vk.com/music/album/-2_3_ab
	 * gives owner -2, id 3 and key ab.
	 */
	public static
	VkLink parseAudioPlaylist2 (String url)
	{
		Matcher m = pattern_playlist_2.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.AUDIO_PLAYLIST);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		vk_link.access_key = m.group(3);
		return vk_link;
	}

	/**
	 * The target is percent-decoded as windows-1251, so %2F becomes a slash; if that charset were
	 * unsupported, the error is reported and the platform default charset is used.
	 */
	public static
	VkLink parseAway (String url)
	{
		Matcher m = pattern_away.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.EXTERNAL_LINK);
		try {
			vk_link.link = URLDecoder.decode(m.group(3), "windows-1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Helper.reportError(e);
			vk_link.link = URLDecoder.decode(m.group(3));
		}
		return vk_link;
	}

	public static
	VkLink parseChatInvite (String url)
	{
		Matcher m = pattern_chat_invite.matcher(url);
		if (!m.find()) {
			return null;
		}
		return new VkLink(VkLinkType.CHAT_INVITE);
	}

	/**
	 * id is the sel value as text, sign included.
	 */
	public static
	VkLink parseDialog (String url)
	{
		Matcher m = pattern_dialog.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.DIALOG);
		vk_link.id = m.group(5);
		return vk_link;
	}

	/**
	 * domain is the first path segment, cut at the first character that is not a letter, digit,
	 * underscore or dot, so a query string is dropped.
	 */
	public static
	VkLink parseDomain (String url)
	{
		Matcher m = pattern_domain.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink link = new VkLink(VkLinkType.DOMAIN);
		link.domain = m.group(1);
		return link;
	}

	/**
	 * id is the bare number, with no minus sign.
	 */
	public static
	VkLink parseGroupById (String url)
	{
		Matcher m = pattern_group_id.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.GROUP);
		vk_link.id = m.group(6);
		return vk_link;
	}

	/**
	 * owner_id is the unsigned digits after market-.
	 */
	public static
	VkLink parseMarket (String url)
	{
		Matcher m = pattern_market.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.MARKET);
		vk_link.owner_id = m.group(1);
		return vk_link;
	}

	public static
	VkLink parseMarketAlbum (String url)
	{
		Matcher m = pattern_market_album.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.MARKET_ALBUM);
		vk_link.owner_id = m.group(1);
		vk_link.album_id = m.group(2);
		return vk_link;
	}

	public static
	VkLink parseMarketItem (String url)
	{
		Matcher m = pattern_market_item.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.MARKET_ITEM);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		return vk_link;
	}

	/**
	 * Tries the numeric form first, then the oid and p form.
	 */
	public static
	VkLink parsePage (String url)
	{
		VkLink vk_link;

		Matcher m = pattern_page1.matcher(url);
		if (m.find()) {
			vk_link = new VkLink(VkLinkType.PAGE);
			vk_link.owner_id = m.group(3);
			vk_link.id = m.group(4);
			return vk_link;
		}

		m = pattern_page2.matcher(url);
		if (m.find()) {
			vk_link = new VkLink(VkLinkType.PAGE);
			vk_link.owner_id = m.group(2);
			// The decoded title goes into domain with underscores turned to spaces, so p=Main_Page
			// gives Main Page; id stays null.
			vk_link.domain = URLDecoder.decode(m.group(3)).replace("_", " ");
			return vk_link;
		}

		return null;
	}

	/**
	 * photo holds owner and photo number as one string, so photo-1_2 gives -1_2; owner_id and id
	 * stay null.
	 */
	public static
	VkLink parsePhoto (String url)
	{
		Matcher m = pattern_photo.matcher(url);
		if (!m.find()) {
			return null;
		}

		String photoId = m.group(9);

		VkLink vk_link = new VkLink(VkLinkType.PHOTO);
		vk_link.photo = photoId;
		return vk_link;
	}

	/**
	 * Returned as an ALBUM with the fixed album id -1000 and the owner taken from the URL.
	 */
	public static
	VkLink parsePhotos (String url)
	{
		Matcher m = pattern_photos.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.ALBUM);
		vk_link.owner_id = m.group(1);
		vk_link.album_id = Long.toString(-1000);
		return vk_link;
	}

	public static
	VkLink parsePoll (String url)
	{
		Matcher m = pattern_poll.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.POLL);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		return vk_link;
	}

	public static
	VkLink parseProfileById (String url)
	{
		Matcher m = pattern_profile_id.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.PROFILE);
		vk_link.id = m.group(1);
		return vk_link;
	}

	/**
	 * story-3_9 gives owner_id -3 and id 9.
	 */
	public static
	VkLink parseStory (String url)
	{
		Matcher m = pattern_story.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.STORY);
		// Т.Е. сначала story, потом ownerId, потом storyId.
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		return vk_link;
	}

	/**
	 * owner_id is unsigned because the minus is literal; topic-1_2?post=3 becomes TOPIC_COMMENT
	 * with comment_id 3.
	 */
	public static
	VkLink parseTopic (String url)
	{
		Matcher m = pattern_topic.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.TOPIC);
		vk_link.owner_id = m.group(2);
		vk_link.topic_id = m.group(3);
		if (m.group(4) != null) {
			vk_link.type = VkLinkType.TOPIC_COMMENT;
			vk_link.comment_id = m.group(4);
		}
		return vk_link;
	}

	/**
	 * video-1_2 gives owner -1 and id 2; empty digit runs give empty strings, not null.
	 */
	public static
	VkLink parseVideo (String url)
	{
		Matcher m = pattern_video.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.VIDEO);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		return vk_link;
	}

	public static
	VkLink parseVideoAlbum (String url)
	{
		Matcher m = pattern_video_album.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.VIDEO_ALBUM);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		return vk_link;
	}

	/**
	 * Gives the same DOMAIN result as parseDomain, taken from the vk.me short host.
	 */
	public static
	VkLink parseVkMe (String url)
	{
		Matcher m = pattern_me.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink link = new VkLink(VkLinkType.DOMAIN);
		link.domain = m.group(1);
		return link;
	}

	/**
	 * Keeps only the owner; links like wall-1_2 are already taken by parseWallPost earlier in
	 * parse.
	 */
	public static
	VkLink parseWall (String url)
	{
		Matcher m = pattern_wall.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.WALL);
		vk_link.owner_id = m.group(1);
		return vk_link;
	}

	/**
	 * wall-1_2?reply=3 becomes WALL_COMMENT with owner -1, id 2 and comment_id 3; without reply it
	 * stays WALL_POST.
	 */
	public static
	VkLink parseWallPost (String url)
	{
		Matcher m = pattern_wall_post.matcher(url);
		if (!m.find()) {
			return null;
		}

		VkLink vk_link = new VkLink(VkLinkType.WALL_POST);
		vk_link.owner_id = m.group(1);
		vk_link.id = m.group(2);
		if (m.group(3) != null) {
			vk_link.type = VkLinkType.WALL_COMMENT;
			vk_link.comment_id = m.group(3);
		}
		return vk_link;
	}
}
