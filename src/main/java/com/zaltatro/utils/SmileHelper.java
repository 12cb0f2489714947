/*
 * Maps emoji to bundled PNG images and turns text containing them into spannable text with image
 * spans. For screen-reader users it can also replace each emoji with a spoken description. A
 * class-load initializer fills three parallel tables (codes, asset names, Russian descriptions)
 * whose contents depend on the Android API level, records per-group counts in pages, and builds a
 * set of leading characters for a cheap pre-check. getSmiledText runs that pre-check and then
 * insertSmiles, which reads the blind flag, the description preference and the max_smiles cap, and
 * caches decoded bitmaps by asset name. A separate recent-emoji list is loaded lazily from shared
 * preferences, kept most-recent-first and written back on every use.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import androidx.collection.LruCache;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.ScaleTextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Only static members are declared, so everything is used through the class itself; the static
 * initializers read preferences and resources through KApplication.current, which must already be
 * set when the class is first touched.
 */
public abstract class SmileHelper {

	/**
	 * Pairs an emoji code with its asset name for the recent list; res is null when the code has
	 * no bundled image.
	 */
	public static class ResCodePair {
		public String res, code;
	}
	
	/**
	 * Side length in pixels of every emoji image span, computed once in the second static block
	 * from the small text size.
	 */
	public static int size;
	/**
	 * Whether touch exploration was on when first checked; null means not yet checked, and isBlind
	 * or insertSmiles fill it lazily so later calls reuse that first answer.
	 */
	public static Boolean blind = null;
	/**
	 * Lazily computed device-model check, cached after the first isRiva call.
	 */
	public static Boolean is_riva;

	/**
	 * Number of table entries in each of five consecutive groups, in table order; group k starts
	 * at the sum of the earlier counts. Example: with pages[0] = 200 and pages[1] = 150 the third
	 * group starts at index 350. The counts vary by API level because guarded entries are skipped.
	 */
	public static final int[] pages = new int[5];
	
	/**
	 * Emoji strings in table order; slots after the last filled index stay null, and every loop
	 * over codes.length skips them.
	 */
	public static final String[] codes = new String[921];
	/**
	 * Asset base names parallel to codes; entry j is loaded from the asset named resources[j] plus
	 * ".png". Null means the emoji has no image and is left as plain text.
	 */
	public static final String[] resources = new String[921];
	/**
	 * Descriptions parallel to codes, used only when building screen-reader replacements; a null
	 * entry yields the bare prefix in getReplaceString.
	 */
	public static final String[] strings = new String[921];

	/**
	 * Distinct first chars of every code that has an image; for emoji outside the BMP this is the
	 * high surrogate, so many entries share one char and the array stays short.
	 */
	public static final char[] beginnings;
	
	static {

		// Write cursor into the three tables; every entry, guarded or not, advances it exactly
		// once.
		int i = 0;
		// Each flag is true on that API level or newer; an entry guarded by a flag only occupies a
		// slot on such devices.
		boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		boolean marshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		boolean nougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
		boolean oreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

		// смайлики с лицом
		codes[i] = "😄";resources[i] = "smile135";strings[i++] = "смех";
		// Every entry from the start through 🤕 is unconditional, so these indices are the same on
		// every device. replaceVkSmiles writes to fixed indices in this range (1 is this entry, 57
		// is 😑), so inserting or removing a line above 😑 would retarget those writes.
		codes[i] = "😃";resources[i] = "smile02";strings[i++] = "улыбка с открытым ртом";
	    codes[i] = "😀";resources[i] = "smile149";strings[i++] = "смех";
	    codes[i] = "😊";resources[i] = "smile01";strings[i++] = "с улыбающимися глазами";
	    codes[i] = "☺";resources[i] = "smile148";strings[i++] = "улыбка";
	    codes[i] = "😉";resources[i] = "smile03";strings[i++] = "подмигивание";
	    codes[i] = "😍";resources[i] = "smile07";strings[i++] = "влюблён";

		codes[i] = "😘";resources[i] = "smile139";strings[i++] = "воздушный поцелуй";
	    codes[i] = "😚";resources[i] = "smile25";strings[i++] = "поцелуй с закрытыми глазами";
		codes[i] = "😗";resources[i] = "emoji_1f617";strings[i++] = "поцелуй";

		codes[i] = "😙";resources[i] = "smiled83dde19";strings[i++] = "поцелуй";
	    codes[i] = "😜";resources[i] = "smile05";strings[i++] = "подмигивает с высунутым языком";
	    codes[i] = "😝";resources[i] = "smile137";strings[i++] = "смеётся с высунутым языком";
	    codes[i] = "😛";resources[i] = "smile151";strings[i++] = "с высунутым языком";
	    codes[i] = "😳";resources[i] = "smile23";strings[i++] = "краснею";
	    codes[i] = "😁";resources[i] = "smiled83dde01";strings[i++] = "усмешка";

		codes[i] = "😔";resources[i] = "smile11";strings[i++] = "задумчивый";
		codes[i] = "😌";resources[i] = "smile17";strings[i++] = "облегчение";
		codes[i] = "😒";resources[i] = "smile09";strings[i++] = "печаль";
		codes[i] = "😞";resources[i] = "smile159";strings[i++] = "разочарование";
		codes[i] = "😣";resources[i] = "smile154";strings[i++] = "настойчивый";
		codes[i] = "😢";resources[i] = "smile12";strings[i++] = "слёзы на глазах";
		codes[i] = "😂";resources[i] = "smile136";strings[i++] = "слёзы радости";
		codes[i] = "😭";resources[i] = "smile13";strings[i++] = "громкий плач";

		codes[i] = "😪";resources[i] = "smile143";strings[i++] = "сонный";
		codes[i] = "😥";resources[i] = "smile150";strings[i++] = "разочарован";
		codes[i] = "😰";resources[i] = "smile21";strings[i++] = "холодный пот";
		codes[i] = "😅";resources[i] = "smile157";strings[i++] = "радость в холодном поту";
		codes[i] = "😓";resources[i] = "smiled83dde13";strings[i++] = "грусть в холодном поту";

		codes[i] = "😩";resources[i] = "smile14";strings[i++] = "устал";
		codes[i] = "😫";resources[i] = "smile144";strings[i++] = "очень устал";
		codes[i] = "😨";resources[i] = "smile15";strings[i++] = "испуг";
		codes[i] = "😱";resources[i] = "smile163";strings[i++] = "кричит от страха";
		codes[i] = "😠";resources[i] = "smile18";strings[i++] = "злой";
		codes[i] = "😡";resources[i] = "smile19";strings[i++] = "очень злой";
		codes[i] = "😤";resources[i] = "smile153";strings[i++] = "триумф";

		codes[i] = "😖";resources[i] = "smile152";strings[i++] = "смущение";
		codes[i] = "😆";resources[i] = "smile04";strings[i++] = "смех с зажмуренными глазами";
		codes[i] = "😋";resources[i] = "smile06";strings[i++] = "улыбка";
		codes[i] = "😷";resources[i] = "smile24";strings[i++] = "болен";
		codes[i] = "😎";resources[i] = "smile08";strings[i++] = "крутой";
	    codes[i] = "😴";resources[i] = "smile138";strings[i++] = "сон";
		codes[i] = "😵";resources[i] = "smile134";strings[i++] = "глаза крестиками";
	    codes[i] = "😲";resources[i] = "smile22";strings[i++] = "удивление";
		codes[i] = "😟";resources[i] = "smile140";strings[i++] = "обеспокоен";
		codes[i] = "😦";resources[i] = "smile133";strings[i++] = "опечален";
		codes[i] = "😧";resources[i] = "smile155";strings[i++] = "страдаю";
		codes[i] = "😈";resources[i] = "smile26";strings[i++] = "добрый чертёнок";
		codes[i] = "👿";resources[i] = "smile145";strings[i++] = "злой чертёнок";
		codes[i] = "😮";resources[i] = "smile158";strings[i++] = "недоумение";
		codes[i] = "😬";resources[i] = "smile141";strings[i++] = "усмешка";
		codes[i] = "😐";resources[i] = "smile16";strings[i++] = "нейтральный";
		codes[i] = "😕";resources[i] = "smile131";strings[i++] = "недоволен";
		codes[i] = "😯";resources[i] = "smile132";strings[i++] = "недоумение";
		codes[i] = "😶";resources[i] = "smile142";strings[i++] = "рот на замок";
		codes[i] = "😇";resources[i] = "smile20";strings[i++] = "святой";
		codes[i] = "😏";resources[i] = "smile10";strings[i++] = "ухмылка";
		codes[i] = "😑";resources[i] = "smile156";strings[i++] = "без эмоций";

		codes[i] = "🙂";resources[i] = "emoji_d83dde42";strings[i++] = "улыбка";
		codes[i] = "🤗";resources[i] = "emoji_d83edd17";strings[i++] = "обнимаю";
		codes[i] = "🤔";resources[i] = "emoji_d83edd14";strings[i++] = "думаю";
		codes[i] = "🙄";resources[i] = "emoji_d83dde44";strings[i++] = "вращаю глазами";
		codes[i] = "🤐";resources[i] = "emoji_d83edd10";strings[i++] = "рот на замок";
		codes[i] = "🤓";resources[i] = "emoji_d83edd13";strings[i++] = "ботаник";
		codes[i] = "☹";resources[i] = "emoji_2639";strings[i++] = "хмурый";
		codes[i] = "🙁";resources[i] = "emoji_d83dde41";strings[i++] = "слегка грустный";
		codes[i] = "🙃";resources[i] = "emoji_d83dde43";strings[i++] = "вниз головой";
        codes[i] = "🤒";resources[i] = "emoji_d83edd12";strings[i++] = "с градусником";
		codes[i] = "🤕";resources[i] = "emoji_d83edd15";strings[i++] = "перевязанное лицо";

		// This is the first API-dependent entry: from here on the index of each emoji differs
		// between devices, so nothing may address later entries by number.
		if (nougat)
			codes[i++] = "🤑";
		codes[i] = "🤥";resources[i] = "emoji_d83edd25";strings[i++] = "вырос нос";
		codes[i] = "🤧";resources[i] = "emoji_d83edd27";strings[i++] = "сморкаюсь";
		codes[i] = "🤣";resources[i] = "emoji_d83edd23";strings[i++] = "Катаюсь по полу со смеху";
		codes[i] = "🤤";resources[i] = "emoji_d83edd24";strings[i++] = "пускаю слюни";
		codes[i] = "🤢";resources[i] = "emoji_d83edd22";strings[i++] = "тошнит";
		codes[i] = "🤠";resources[i] = "emoji_d83edd20";strings[i++] = "ковбой";
		codes[i] = "🤫";resources[i] = "emoji_d83edd2b";strings[i++] = "тише";
		codes[i] = "🤨";resources[i] = "emoji_d83edd28";strings[i++] = "с поднятой бровью";
		// The combined sequence is listed before plain 🤦 so its image is applied first;
		// insertSmiles then skips plain 🤦 matches followed by the joiner and ♀, which would
		// otherwise put a second span on the same characters.
		codes[i] = "🤦‍♀";resources[i] = "emoji_d83edd26200d2640";strings[i++] = "фейспалм женщина";
		codes[i] = "🤦";resources[i] = "emoji_d83edd26";strings[i++] = "фейспалм";
		codes[i] = "🤭";resources[i] = "emoji_d83edd2d";strings[i++] = "улыбаюсь прикрыв рот";
		codes[i] = "🤯";resources[i] = "emoji_d83edd2f";strings[i++] = "взрыв мозга";
		codes[i] = "🤪";resources[i] = "emoji_d83edd2a";strings[i++] = "безумные глаза";
		codes[i] = "🥰";resources[i] = "emoji_d83edd70";strings[i++] = "улыбающееся лицо с сердечками";
		codes[i] = "🥺";resources[i] = "emoji_d83edd7a";strings[i++] = "умоляющее лицо";
		codes[i] = "🥲";resources[i] = "emoji_d83edd72";strings[i++] = "улыбка со слезой";
		// Same ordering as the facepalm pair: the ♂ sequence comes first, and the plain 🤷 search
		// skips occurrences followed by the joiner and ♂.
		codes[i] = "🤷‍♂";resources[i] = "emoji_d83edd37200d2642";strings[i++] = "пожимаю плечами мужчина";
		codes[i] = "🤷";resources[i] = "emoji_d83edd37";strings[i++] = "пожимаю плечами";
		codes[i] = "🥴";resources[i] = "emoji_d83edd74";strings[i++] = "искривлённое лицо";
		codes[i] = "🥳";resources[i] = "emoji_d83edd73";strings[i++] = "вечеринка";
		codes[i] = "🥶";resources[i] = "emoji_d83edd76";strings[i++] = "замерзаю";
		codes[i] = "☠";resources[i] = "emoji_2620";strings[i++] = "череп и кости";
		codes[i] = "🤡";resources[i] = "emoji_d83edd21";strings[i++] = "клоун";

		if (oreo)
			codes[i++] = "🧛";
		codes[i] = "🤬";resources[i] = "emoji_d83edd2c";strings[i++] = "ругаюсь";
		if (oreo)
			codes[i++] = "🤩";
		if (oreo)
			codes[i++] = "🤮";
		if (oreo)
			codes[i++] = "🧚";
		if (nougat)
			codes[i++] = "🤰";
		if (oreo)
			codes[i++] = "🧘";
		if (oreo)
			codes[i++] = "🧠";

		// лица
	    if (kitkat)
	    	codes[i++] = "👲";
	    if (kitkat)
		    codes[i++] = "👳";
	    // Most entries from here on set only codes, leaving resources and strings null;
	    // insertSmiles and the beginnings scan skip such entries, so these emoji stay as ordinary
	    // text.
	    codes[i++] = "👮";
	    codes[i++] = "👷";
	    codes[i++] = "💂";
	    codes[i++] = "👶";
	    codes[i++] = "👦";
	    codes[i++] = "👧";
	    codes[i++] = "👨";
	    codes[i++] = "👩";
	    codes[i++] = "👴";
	    codes[i++] = "👵";
	    if (kitkat)
	    	codes[i++] = "👱";
	    codes[i++] = "👼";
	    codes[i++] = "👸";

	    // кошки
	    codes[i++] = "😺";
	    codes[i++] = "😸";
	    // Because i was already incremented, the image and description for this entry are written
	    // to i-1.
	    codes[i++] = "😻";resources[i-1] = "smiled83dde3b";strings[i-1] = "влюблённый кот";
	    codes[i++] = "😽";
	    codes[i++] = "😼";
	    codes[i++] = "🙀";
	    codes[i++] = "😿";
	    codes[i++] = "😹";resources[i-1] = "smiled83dde39";strings[i-1] = "кот со слезами радости";
	    codes[i++] = "😾";

		// черти
	    codes[i++] = "👹";
	    codes[i++] = "👺";
	    codes[i++] = "🙈";resources[i-1] = "smiled83dde48";strings[i-1] = "Обезьяна закрыла глаза";
	    codes[i++] = "🙉";
	    codes[i++] = "🙊";
	    codes[i++] = "💀";
	    codes[i++] = "👽";
	    codes[i++] = "💩";

	    // символы
	    codes[i++] = "🔥";resources[i-1] = "smiled83ddd25";strings[i-1] = "огонь";
	    codes[i++] = "✨";resources[i-1] = "emoji_2728";strings[i-1] = "звёзды";
		codes[i++] = "🌟";
		codes[i++] = "💫";
		codes[i++] = "💥";
		codes[i++] = "💢";
		codes[i++] = "💦";
		codes[i++] = "💧";
	    codes[i++] = "💤";
		codes[i++] = "💨";
		codes[i++] = "👂";
	    codes[i++] = "👀";resources[i-1] = "smile115";strings[i-1] = "глаза";
		codes[i++] = "👃";
		codes[i++] = "👅";
	    codes[i++] = "👄";
	    codes[i++] = "👍";resources[i-1] = "smile28";strings[i-1] = "большой палец вверх";
		codes[i++] = "👎";
	    codes[i++] = "👌";resources[i-1] = "smile32";strings[i-1] = "окей";
	    codes[i++] = "👊";
	    codes[i++] = "✊";
	    codes[i++] = "✌";resources[i-1] = "smile31";strings[i-1] = "знак победы";
	    codes[i++] = "👋";
	    codes[i++] = "✋";
	    codes[i++] = "👐";
		codes[i++] = "👆";
		codes[i++] = "👇";
		codes[i++] = "👉";
		codes[i++] = "👈";
	    codes[i++] = "🙌";
	    codes[i++] = "🙏";resources[i-1] = "smile171";strings[i-1] = "удар в ладоши";

		if (kitkat)
			codes[i++] = "☝";
		codes[i++] = "👏";
		codes[i++] = "💪";
	    if (nougat)
	    	codes[i++] = "🖕";
    	if (marshmallow)
    		codes[i++] = "🤘";
	    if (nougat)
	    	codes[i++] = "🤞";
	    if (nougat)
	    	codes[i++] = "🤙";
    	if (marshmallow)
    		codes[i++] = "🖖";
	    if (nougat)
	    	codes[i++] = "🤝";
		codes[i++] = "✍️";
		if (marshmallow)
	    	codes[i++] = "🖐";
		if (nougat)
			codes[i++] = "🤛";
		if (oreo)
	    	codes[i++] = "🤲";
		if (nougat)
				codes[i++] = "🤳";

		codes[i++] = "🚶";
		codes[i++] = "🏃";
		codes[i++] = "💃";
	    if (nougat)
	    	codes[i++] = "🕺";
	    if (marshmallow)
	    	codes[i++] = "🏋";

	    // люди
	    codes[i++] = "👫";
		codes[i++] = "👯";
		codes[i++] = "🙆";
		codes[i++] = "🙅";
		codes[i++] = "💁";
		codes[i++] = "🙋";
		codes[i++] = "💆";
		codes[i++] = "💇";
		codes[i++] = "💅";
		codes[i++] = "👰";
		codes[i++] = "🙎";
		codes[i++] = "🙍";
		codes[i++] = "🙇";

	    // головные уборы
	    codes[i++] = "🎩";
	    codes[i++] = "👑";
		codes[i++] = "👒";

		// обувь
	    codes[i++] = "👟";
		codes[i++] = "👞";
		codes[i++] = "👡";
		codes[i++] = "👠";
		codes[i++] = "👢";

		// одежда
		codes[i++] = "👕";
		codes[i++] = "👔";
		codes[i++] = "👚";
		codes[i++] = "👗";
		codes[i++] = "🎽";
		codes[i++] = "👖";
		codes[i++] = "👘";
		codes[i++] = "👙";
	    codes[i++] = "💼";
		codes[i++] = "👜";
		codes[i++] = "👝";
		codes[i++] = "👛";
		codes[i++] = "👓";
		codes[i++] = "🎀";
		codes[i++] = "🌂";
		codes[i++] = "💄";

		// разноцветные сердца
		if (kitkat)
			codes[i++] = "💛";
	    codes[i++] = "💙";
	    // This entry gets an image but no description, so a screen-reader replacement reads only
	    // the prefix from getReplaceString.
	    codes[i++] = "💜";resources[i-1] = "smiled83ddc9c";
	    codes[i++] = "💚";
	    if (nougat)
	    	codes[i++] = "🖤";
		codes[i++] = "❤";resources[i-1] = "smile27";strings[i-1] = "сердце";
		codes[i++] = "🧡";resources[i-1] = "emoji_d83edde1";strings[i-1] = "оранжевое сердце";
	    codes[i++] = "🤍";resources[i-1] = "emoji_d83edd0d";strings[i-1] = "белое сердце";

		// сердца
	    if (kitkat)
	    	codes[i++] = "💔";
	    codes[i++] = "💗";resources[i-1] = "smiled83ddc97";
		codes[i++] = "💓";
		codes[i++] = "💕";resources[i-1] = "smiled83ddc95";
		codes[i++] = "💖";resources[i-1] = "smiled83ddc96";strings[i-1] = "сверкающее сердце";
		codes[i++] = "💞";resources[i-1] = "smiled83ddc9e";
		codes[i++] = "💘";
		codes[i++] = "❣️";
		codes[i++] = "💌";
	    codes[i++] = "💋";resources[i-1] = "smile160";strings[i-1] = "след от поцелуя";
		codes[i++] = "💍";
		codes[i++] = "💎";

	    // люди
		codes[i++] = "👤";
	    if (kitkat)
	    	codes[i++] = "👥";
	    codes[i++] = "💬";
		codes[i++] = "👣";
	    if (kitkat)
	    	codes[i++] = "💭";

	    // животные
	    pages[0] = i;
		codes[i++] = "🐶";
		codes[i++] = "🐺";
		codes[i++] = "🐱";
		codes[i++] = "🐭";
		codes[i++] = "🐹";
		codes[i++] = "🐰";
		codes[i++] = "🐸";
		codes[i++] = "🐯";
		codes[i++] = "🐨";
		codes[i++] = "🐻";
		codes[i++] = "🐷";
		codes[i++] = "🐽";
		codes[i++] = "🐮";
		codes[i++] = "🐗";
		codes[i++] = "🐵";
		codes[i++] = "🐒";
		codes[i++] = "🐴";
		codes[i++] = "🐑";
		codes[i++] = "🐘";
		codes[i++] = "🐼";
		codes[i++] = "🐧";
		codes[i++] = "🐦";
		codes[i++] = "🐤";
		codes[i++] = "🐥";
		codes[i++] = "🐣";
		codes[i++] = "🐔";
		codes[i++] = "🐍";
		codes[i++] = "🐢";
		codes[i++] = "🐛";
		codes[i++] = "🐝";
		codes[i++] = "🐜";
		codes[i++] = "🐞";
		codes[i++] = "🐌";
		codes[i++] = "🐙";
		codes[i++] = "🐚";
		codes[i++] = "🐠";
		codes[i++] = "🐟";
		codes[i++] = "🐬";
		codes[i++] = "🐳";

	    if (kitkat)
	    	codes[i++] = "🐋";
	    if (kitkat)
	    	codes[i++] = "🐄";
	    if (kitkat)
	    	codes[i++] = "🐏";
	    if (kitkat)
	    	codes[i++] = "🐀";
	    if (kitkat)
	    	codes[i++] = "🐃";
	    if (kitkat)
	    	codes[i++] = "🐅";
	    if (kitkat)
	    	codes[i++] = "🐇";
	    if (kitkat)
	    	codes[i++] = "🐉";

		codes[i++] = "🐎";

	    if (kitkat)
	    	codes[i++] = "🐐";
	    if (kitkat)
	    	codes[i++] = "🐓";
	    if (kitkat)
	    	codes[i++] = "🐕";
	    if (kitkat)
	    	codes[i++] = "🐖";
	    if (kitkat)
	    	codes[i++] = "🐁";
	    if (kitkat)
	    	codes[i++] = "🐂";

	    codes[i++] = "🐲";
	    codes[i++] = "🐡";
	    if (kitkat)
	    	codes[i++] = "🐊";
	    codes[i++] = "🐫";
	    if (kitkat)
	    	codes[i++] = "🐪";
	    if (kitkat)
	    	codes[i++] = "🐆";
	    if (kitkat)
	    	codes[i++] = "🐈";
	    codes[i++] = "🐩";
	    if (marshmallow)
	    	codes[i++] = "🦄";
	    if (marshmallow)
	    	codes[i++] = "🕊";
	    if (nougat)
	    	codes[i++] = "🦊";
	    if (marshmallow)
	    	codes[i++] = "🦁";
	    if (marshmallow)
	    	codes[i++] = "🐿️";
	    if (marshmallow)
	    	codes[i++] = "🕷";
	    if (nougat)
	    	codes[i++] = "🦉";
	    if (nougat)
	    	codes[i++] = "🦋";
	    if (nougat)
	    	codes[i++] = "🦌";

		codes[i++] = "🐾";

		// растения
		codes[i++] = "💐";
		codes[i++] = "🌸";
		codes[i++] = "🌷";
	    codes[i++] = "🍀";
		codes[i++] = "🌹";

		if (nougat)
			codes[i++] = "🥀";
		codes[i++] = "🌻";
		codes[i++] = "🌺";
		codes[i++] = "🍁";
		codes[i++] = "🍃";
		codes[i++] = "🍂";
		codes[i++] = "🌿";
		codes[i++] = "🌾";
		codes[i++] = "🍄";
		codes[i++] = "🌵";
		codes[i++] = "🌴";

		if (kitkat)
			codes[i++] = "🌲";
		if (kitkat)
			codes[i++] = "🌳";

		codes[i++] = "🌰";
		codes[i++] = "🌱";
		codes[i++] = "🌼";

		if (kitkat)
			codes[i++] = "🌐";
		if (kitkat)
			codes[i++] = "🌞";
	    codes[i++] = "🌝";resources[i-1] = "smiled83cdf1d";
	    codes[i++] = "🌚";resources[i-1] = "emoji_1f31a";
	    codes[i++] = "🌑";
	    if (kitkat)
	    	codes[i++] = "🌒";
	    codes[i++] = "🌓";
	    codes[i++] = "🌔";
		codes[i++] = "🌕";
	    if (kitkat)
	    	codes[i++] = "🌖";
		if (kitkat)
			codes[i++] = "🌗";
		if (kitkat)
			codes[i++] = "🌘";
		if (kitkat)
			codes[i++] = "🌜";

		codes[i++] = "🌛";
		codes[i++] = "🌙";
		
		if (kitkat)
			codes[i++] = "🌍";
		codes[i++] = "🌋";
		
		if (kitkat)
			codes[i++] = "🌎";
		codes[i++] = "🌏";
		codes[i++] = "🌌";
		codes[i++] = "🌠";
		codes[i++] = "⭐";
		codes[i++] = "☀";

		codes[i++] = "⛅";

		codes[i++] = "☁";
		codes[i++] = "⚡";

		if (kitkat)
			codes[i++] = "☔";

		codes[i++] = "❄";
		codes[i++] = "⛄";
		codes[i++] = "🌀";
		codes[i++] = "🌁";
		codes[i++] = "🌈";
		codes[i++] = "🌊";
		// Each later count subtracts the earlier counts from the cursor, which gives the number of
		// entries written since the previous boundary.
		pages[1] = i - pages[0];

		// праздники
		codes[i++] = "🎍";
		codes[i++] = "💝";
		codes[i++] = "🎎";
		codes[i++] = "🎒";
		codes[i++] = "🎓";
		codes[i++] = "🎏";
		codes[i++] = "🎆";
		codes[i++] = "🎇";
		codes[i++] = "🎐";
		codes[i++] = "🎑";
		codes[i++] = "🎃";
		codes[i++] = "👻";
		codes[i++] = "🎅";
		codes[i++] = "🎄";
		codes[i++] = "🎁";
		codes[i++] = "🎋";
		codes[i++] = "🎉";
		codes[i++] = "🎊";
		codes[i++] = "🎈";
		codes[i++] = "🎌";
		codes[i++] = "🔮";
		codes[i++] = "🎥";
		codes[i++] = "📷";
		codes[i++] = "📹";
		codes[i++] = "📼";
		codes[i++] = "💿";
		codes[i++] = "📀";
		codes[i++] = "💽";
		codes[i++] = "💾";
		codes[i++] = "💻";
		codes[i++] = "📱";
		codes[i++] = "☎️";
		codes[i++] = "📞";
		codes[i++] = "📟";
		codes[i++] = "📠";
		codes[i++] = "📡";
		codes[i++] = "📺";
		codes[i++] = "📻";
		codes[i++] = "🔊";

		if (kitkat)
			codes[i++] = "🔉";
		if (kitkat)
			codes[i++] = "🔈";
		if (kitkat)
			codes[i++] = "🔇";

		codes[i++] = "🔔";
		codes[i++] = "📢";
		codes[i++] = "📣";
		codes[i++] = "⏳";
		codes[i++] = "⌛";
		codes[i++] = "⏰";
		codes[i++] = "⌚";
		codes[i++] = "🔓";
		codes[i++] = "🔒";
		codes[i++] = "🔏";
		codes[i++] = "🔐";
		codes[i++] = "🔑";
		codes[i++] = "🔎";
		codes[i++] = "💡";
		codes[i++] = "🔦";

		if (kitkat)
			codes[i++] = "🔆";
		if (kitkat)
			codes[i++] = "🔅";

		codes[i++] = "🔌";
		codes[i++] = "🔋";
		codes[i++] = "🔍";
		codes[i++] = "🛀";

		if (kitkat)
			codes[i++] = "🚿";

		codes[i++] = "🚽";
		codes[i++] = "🔧";
		codes[i++] = "🔩";
		codes[i++] = "🔨";
		codes[i++] = "🚪";
		codes[i++] = "🚬";
		codes[i++] = "💣";
		codes[i++] = "🔫";
		codes[i++] = "🔪";
		codes[i++] = "💊";
		codes[i++] = "💉";
		codes[i++] = "💰";
		codes[i++] = "💴";
		codes[i++] = "💵";

		if (kitkat)
			codes[i++] = "💷";
		if (kitkat)
			codes[i++] = "💶";

		codes[i++] = "💳";
		codes[i++] = "💸";
		codes[i++] = "📲";
		codes[i++] = "📧";
		codes[i++] = "📥";
		codes[i++] = "📤";
		codes[i++] = "📩";
		codes[i++] = "📨";

		if (kitkat)
			codes[i++] = "📯";

		codes[i++] = "📫";
		codes[i++] = "📪";

		if (kitkat)
			codes[i++] = "📬";
		if (kitkat)
			codes[i++] = "📭";

		codes[i++] = "📮";
		codes[i++] = "📦";
		codes[i++] = "📝";
		codes[i++] = "📄";
		codes[i++] = "📃";
		codes[i++] = "📑";
		codes[i++] = "📊";
		codes[i++] = "📈";
		codes[i++] = "📉";
		codes[i++] = "📜";
		codes[i++] = "📋";
		codes[i++] = "📅";
		codes[i++] = "📆";
		codes[i++] = "📇";
		codes[i++] = "📁";
		codes[i++] = "📂";
		codes[i++] = "✂️";
		codes[i++] = "📌";
		codes[i++] = "📎";
		codes[i++] = "✒️";
		codes[i++] = "✏️";
		codes[i++] = "📏";
		codes[i++] = "📐";
		codes[i++] = "📕";
		codes[i++] = "📗";
		codes[i++] = "📘";
		codes[i++] = "📙";
		codes[i++] = "📓";
		codes[i++] = "📔";
		codes[i++] = "📒";
		codes[i++] = "📚";
		codes[i++] = "📖";
		codes[i++] = "🔖";
		codes[i++] = "📛";

		if (kitkat)
			codes[i++] = "🔬";
		if (kitkat)
			codes[i++] = "🔭";

		codes[i++] = "📰";
		codes[i++] = "🎨";
		codes[i++] = "🎬";
		codes[i++] = "🎤";
		codes[i++] = "🎧";
		codes[i++] = "🎼";
		codes[i++] = "🎵";
		codes[i++] = "🎶";
		codes[i++] = "🎹";
		codes[i++] = "🎻";
		codes[i++] = "🎺";
		codes[i++] = "🎷";
		codes[i++] = "🎸";
		codes[i++] = "👾";
		codes[i++] = "🎮";
		codes[i++] = "🃏";
		codes[i++] = "🎴";
		codes[i++] = "🀄";
		codes[i++] = "🎲";
		codes[i++] = "🎯";

		codes[i++] = "🏈";
		codes[i++] = "🏀";
	    codes[i++] = "⚽";
	    if (marshmallow)
	    	codes[i++] = "🏐";
	    codes[i++] = "⚾";
	    codes[i++] = "🎾";
	    codes[i++] = "🎱";

		if (kitkat)
			codes[i++] = "🏉";

		codes[i++] = "🎳";
		codes[i++] = "⛳";

		if (kitkat)
			codes[i++] = "🚵";
		if (kitkat)
			codes[i++] = "🚴";

		codes[i++] = "🏁";

		if (kitkat)
			codes[i++] = "🏇";

		codes[i++] = "🏆";
		codes[i++] = "🎿";
		codes[i++] = "🏂";
		codes[i++] = "🏊";

		codes[i++] = "🏄";
		codes[i++] = "🎣";
	    if (nougat)
			codes[i++] = "🥊";
		if (kitkat)
			codes[i++] = "☕";

		codes[i++] = "🍵";
		codes[i++] = "🍶";

		if (kitkat)
			codes[i++] = "🍼";

		codes[i++] = "🍺";
		codes[i++] = "🍻";

		if (nougat)
			codes[i++] = "🥂";

		codes[i++] = "🍸";
		codes[i++] = "🍹";
		codes[i++] = "🍷";

	    if (nougat)
			codes[i++] = "🥃";

		codes[i++] = "🍴";
		codes[i++] = "🍕";
		codes[i++] = "🍔";
		codes[i++] = "🍟";
		codes[i++] = "🍗";
		codes[i++] = "🍖";
		codes[i++] = "🍝";
		codes[i++] = "🍛";
		codes[i++] = "🍤";
		codes[i++] = "🍱";
		codes[i++] = "🍣";
		codes[i++] = "🍥";
		codes[i++] = "🍙";
		codes[i++] = "🍘";
		codes[i++] = "🍚";
		codes[i++] = "🍜";
		codes[i++] = "🍲";
		codes[i++] = "🍢";
		codes[i++] = "🍡";
		codes[i++] = "🍳";
		codes[i++] = "🍞";
		codes[i++] = "🍩";
		codes[i++] = "🍮";
		codes[i++] = "🍦";
		codes[i++] = "🍨";
		codes[i++] = "🍧";
		codes[i++] = "🎂";
		codes[i++] = "🍰";
		codes[i++] = "🍪";
		codes[i++] = "🍫";
		codes[i++] = "🍬";
		codes[i++] = "🍭";

		if (marshmallow)
			codes[i++] = "🌯";
		if (nougat)
			codes[i++] = "🥞";

		codes[i++] = "🍯";
		codes[i++] = "🍎";
		codes[i++] = "🍏";
		codes[i++] = "🍊";

		if (kitkat)
			codes[i++] = "🍋";

		codes[i++] = "🍒";
		codes[i++] = "🍇";
		codes[i++] = "🍉";
		codes[i++] = "🍓";
		codes[i++] = "🍑";
		codes[i++] = "🍈";
		codes[i++] = "🍌";

		if (kitkat)
			codes[i++] = "🍐";

		codes[i++] = "🍍";
		codes[i++] = "🍠";
		codes[i++] = "🍆";
		codes[i++] = "🍅";
		codes[i++] = "🌽";

	    if (nougat)
			codes[i++] = "🥄";
		if (nougat)
			codes[i++] = "🥜";
		if (nougat)
			codes[i++] = "🥕";
		if (marshmallow)
			codes[i++] = "⚰️";
		if (nougat)
			codes[i++] = "🗡️";
		if (nougat)
			codes[i++] = "🛏️";
		if (nougat)
			codes[i++] = "🗑️";
		if (nougat)
			codes[i++] = "🛒";
		if (nougat)
			codes[i++] = "🥇";
		if (nougat)
			codes[i++] = "🥈";
		if (nougat)
			codes[i++] = "🥉";

		pages[2] = i - pages[0] - pages[1];

		// здания
		codes[i++] = "🏠";
		codes[i++] = "🏡";
		codes[i++] = "🏫";
		codes[i++] = "🏢";
		codes[i++] = "🏣";
		codes[i++] = "🏥";
		codes[i++] = "🏦";
		codes[i++] = "🏪";
	    codes[i++] = "🏩";
		codes[i++] = "🏨";
		codes[i++] = "💒";
		codes[i++] = "⛪";
		codes[i++] = "🏬";

		if (kitkat)
			codes[i++] = "🏤";

		codes[i++] = "🌇";
		codes[i++] = "🌆";
		codes[i++] = "🏯";
		codes[i++] = "🏰";
		codes[i++] = "⛺";
		codes[i++] = "🏭";

		codes[i++] = "🗼";
		codes[i++] = "🗾";
		codes[i++] = "🗻";
		codes[i++] = "🌄";
		codes[i++] = "🌅";
		codes[i++] = "🌃";
		codes[i++] = "🗽";
		codes[i++] = "🌉";
		codes[i++] = "🎠";
		codes[i++] = "🎡";
		codes[i++] = "⛲";
		codes[i++] = "🎢";
		codes[i++] = "🚢";
		codes[i++] = "⛵";
		codes[i++] = "🚤";
		
		if (kitkat)
			codes[i++] = "🚣";
			
		codes[i++] = "⚓";
		codes[i++] = "🚀";
		codes[i++] = "✈️";
		codes[i++] = "💺";
		
		if (kitkat)
			codes[i++] = "🚁";
		if (kitkat)
			codes[i++] = "🚂";
		if (kitkat)
			codes[i++] = "🚊";

		codes[i++] = "🚉";

		if (kitkat)
			codes[i++] = "🚞";
		if (kitkat)
			codes[i++] = "🚆";

		codes[i++] = "🚄";
		codes[i++] = "🚅";

		if (kitkat)
			codes[i++] = "🚈";

		codes[i++] = "🚇";

		if (kitkat)
			codes[i++] = "🚝";
		if (kitkat)
			codes[i++] = "🚋";

		codes[i++] = "🚃";

		if (kitkat)
			codes[i++] = "🚎";

		codes[i++] = "🚌";

		if (kitkat)
			codes[i++] = "🚍";

	    codes[i++] = "🚙";

		if (kitkat)
			codes[i++] = "🚘";

		codes[i++] = "🚗";
		codes[i++] = "🚕";

		if (kitkat)
			codes[i++] = "🚖";
		if (kitkat)
			codes[i++] = "🚛";

		codes[i++] = "🚚";
		codes[i++] = "🚨";
		codes[i++] = "🚓";

		if (kitkat)
			codes[i++] = "🚔";

		codes[i++] = "🚒";
		codes[i++] = "🚑";

		if (kitkat)
			codes[i++] = "🚐";

		codes[i++] = "🚲";

		if (kitkat)
			codes[i++] = "🚡";
		if (kitkat)
			codes[i++] = "🚟";
		if (kitkat)
			codes[i++] = "🚠";
		if (kitkat)
			codes[i++] = "🚜";

		codes[i++] = "💈";
		codes[i++] = "🚏";
		codes[i++] = "🎫";

		if (kitkat)
			codes[i++] = "🚦";

		codes[i++] = "🚥";
		codes[i++] = "⚠️";
		codes[i++] = "🚧";
		codes[i++] = "🔰";
		codes[i++] = "⛽";
		codes[i++] = "🏮";
		codes[i++] = "🎰";
		codes[i++] = "♨️";
		codes[i++] = "🗿";
		codes[i++] = "🎪";
		codes[i++] = "🎭";
		codes[i++] = "📍";
		codes[i++] = "🚩";

		if (lollipop)
			codes[i++] = "🇯🇵";
		if (lollipop)
			codes[i++] = "🇰🇷";
		if (lollipop)
			codes[i++] = "🇩🇪";
		if (lollipop)
			codes[i++] = "🇨🇳";
		if (lollipop)
			codes[i++] = "🇺🇸";
		if (lollipop)
			codes[i++] = "🇫🇷";
		if (lollipop)
			codes[i++] = "🇪🇸";
		if (lollipop)
			codes[i++] = "🇮🇹";
		if (lollipop)
			codes[i++] = "🇷🇺";
		if (lollipop)
			codes[i++] = "🇬🇧";

		if (marshmallow)
			codes[i++] = "🇺🇦";
		if (marshmallow)
			codes[i++] = "\uD83C\uDDE7\uD83C\uDDFE";
		if (marshmallow)
			codes[i++] = "🇰🇿";
		if (marshmallow)
			codes[i++] = "🇮🇱";
		if (marshmallow)
			codes[i++] = "🇹🇷";

		pages[3] = i - pages[0] - pages[1] - pages[2];

		// цифры
		codes[i++] = "1⃣";
		codes[i++] = "2⃣";
		codes[i++] = "3⃣";
		codes[i++] = "4⃣";
		codes[i++] = "5⃣";
		codes[i++] = "6⃣";
		codes[i++] = "7⃣";
		codes[i++] = "8⃣";
		codes[i++] = "9⃣";
		codes[i++] = "0⃣";
		codes[i++] = "🔟";
		codes[i++] = "🔢";
		codes[i++] = "#⃣";
		codes[i++] = "🔣";
		codes[i++] = "⬆️";
		codes[i++] = "⬇️";
		codes[i++] = "⬅️";
		codes[i++] = "➡️";
		codes[i++] = "🔠";
		codes[i++] = "🔡";
		codes[i++] = "🔤";
		codes[i++] = "↗️";
		codes[i++] = "↖️";
		codes[i++] = "↘️";
		codes[i++] = "↙️";
		codes[i++] = "↔️";
		codes[i++] = "↕️";

		if (kitkat)
			codes[i++] = "🔄";

		codes[i++] = "◀️";
		codes[i++] = "▶️";
		codes[i++] = "🔼";
		codes[i++] = "🔽";
		codes[i++] = "↩️";
		codes[i++] = "↪️";
		
		if (marshmallow)
			codes[i++] = "ℹ️";

		codes[i++] = "⏪";
		codes[i++] = "⏩";
		codes[i++] = "⏫";
		codes[i++] = "⏬";
		codes[i++] = "⤵️";
		codes[i++] = "⤴️";
		codes[i++] = "🆗";

		if (kitkat)
			codes[i++] = "🔀";
		if (kitkat)
			codes[i++] = "🔁";
		if (kitkat)
			codes[i++] = "🔂";

		codes[i++] = "🆕";
		codes[i++] = "🆙";
		codes[i++] = "🆒";
		codes[i++] = "🆓";
		codes[i++] = "🆖";
		codes[i++] = "📶";
		codes[i++] = "🎦";
		codes[i++] = "🈁";
		codes[i++] = "🈯";
		codes[i++] = "🈳";
		codes[i++] = "🈵";
		codes[i++] = "🈲";
		codes[i++] = "🈴";
		codes[i++] = "\uD83C\uDE50";
		codes[i++] = "🈹";
		codes[i++] = "🈺";
		codes[i++] = "🈶";
		codes[i++] = "🈚";
		codes[i++] = "🚻";
		codes[i++] = "🚹";
		codes[i++] = "🚺";
		codes[i++] = "🚼";
		codes[i++] = "🚾";
		
		if (kitkat)
		    codes[i++] = "🚰";
		if (kitkat)
		    codes[i++] = "🚮";

		codes[i++] = "♿";
		codes[i++] = "🚭";
		codes[i++] = "🈸";
		
		if (marshmallow)
			codes[i++] = "Ⓜ️";

		codes[i++] = "\uD83C\uDE51";
		
		if (marshmallow)
			codes[i++] = "㊙️";
		if (marshmallow)
			codes[i++] = "㊗️";

		codes[i++] = "🆑";
		codes[i++] = "🆘";
		codes[i++] = "🆔";
		codes[i++] = "🚫";
		codes[i++] = "🔞";
		
		if (kitkat)
			codes[i++] = "📵";
		if (kitkat)
			codes[i++] = "🚯";
		if (kitkat)
			codes[i++] = "🚱";
		if (kitkat)
			codes[i++] = "🚳";
		if (kitkat)
			codes[i++] = "🚷";
		if (kitkat)
			codes[i++] = "🚸";

		codes[i++] = "⛔";
		codes[i++] = "✳️";
		codes[i++] = "❇️";
		codes[i++] = "❎";
		codes[i++] = "✅";
		codes[i++] = "✴️";
		codes[i++] = "💟";
		codes[i++] = "🆚";
		codes[i++] = "📳";
		codes[i++] = "📴";
		codes[i++] = "🅰";
		codes[i++] = "🅱️";
		codes[i++] = "🆎";
		codes[i++] = "🅾️";
		codes[i++] = "💠";
		codes[i++] = "➿";
		codes[i++] = "♻";
		codes[i++] = "♈";
		codes[i++] = "♉";
		codes[i++] = "♊";
		codes[i++] = "♋";
		codes[i++] = "♌";
		codes[i++] = "♍";
		codes[i++] = "♎";
		codes[i++] = "♏";
		codes[i++] = "♐";
		codes[i++] = "♑";
		codes[i++] = "♒";
		codes[i++] = "♓";
		codes[i++] = "⛎";
		codes[i++] = "🔯";
		codes[i++] = "🏧";
		codes[i++] = "💹";
		codes[i++] = "💲";
		codes[i++] = "💱";
		codes[i++] = "©️";
		codes[i++] = "®️";
		codes[i++] = "™️";
		codes[i++] = "〽️";
		codes[i++] = "〰️";
		codes[i++] = "🔝";
		codes[i++] = "🔚";
		codes[i++] = "🔙";
		codes[i++] = "🔛";
		codes[i++] = "🔜";
		codes[i++] = "❌";
		codes[i++] = "⭕";
		codes[i++] = "❗";
		codes[i++] = "❓";
		codes[i++] = "❕";
		codes[i++] = "❔";
		codes[i++] = "🔃";
		codes[i++] = "🕛";

		if (kitkat)
			codes[i++] = "🕧";

		codes[i++] = "🕐";
		
		if (kitkat)
			codes[i++] = "🕜";

		codes[i++] = "🕑";
		
		if (kitkat)
			codes[i++] = "🕝";

		codes[i++] = "🕒";
		
		if (kitkat)
			codes[i++] = "🕞";

		codes[i++] = "🕓";
		
		if (kitkat)
			codes[i++] = "🕟";

		codes[i++] = "🕔";
		
		if (kitkat)
			codes[i++] = "🕠";

		codes[i++] = "🕕";
		codes[i++] = "🕖";
		codes[i++] = "🕗";
		codes[i++] = "🕘";
		codes[i++] = "🕙";
		codes[i++] = "🕚";
		
		if (kitkat)
			codes[i++] = "🕡";
		if (kitkat)
			codes[i++] = "🕢";
		if (kitkat)
			codes[i++] = "🕣";
		if (kitkat)
			codes[i++] = "🕤";
		if (kitkat)
			codes[i++] = "🕥";
		if (kitkat)
			codes[i++] = "🕦";

		codes[i++] = "✖️";
		codes[i++] = "➕";
		codes[i++] = "➖";
		codes[i++] = "➗";
		codes[i++] = "♠";
		codes[i++] = "♥";
		codes[i++] = "♣";
		codes[i++] = "♦";
		codes[i++] = "💮";
		codes[i++] = "💯";
		codes[i++] = "✔️";

		if (kitkat)
			codes[i++] = "☑️";

		codes[i++] = "🔘";
		codes[i++] = "🔗";
		codes[i++] = "➰";
		codes[i++] = "🔱";
		codes[i++] = "🔲";
		codes[i++] = "🔳";
		codes[i++] = "◼";
		codes[i++] = "◻️";
		codes[i++] = "◾";
		codes[i++] = "◽";
		codes[i++] = "▪️";
		codes[i++] = "▫️";
		codes[i++] = "🔺";
		codes[i++] = "⬜";
		codes[i++] = "⬛";
		codes[i++] = "⚫";
		codes[i++] = "⚪";
		codes[i++] = "🔴";
		codes[i++] = "🔵";
		codes[i++] = "🔻";
		codes[i++] = "🔶";
		codes[i++] = "🔷";
		codes[i++] = "🔸";
		codes[i++] = "🔹";
		codes[i++] = "♾️";

		// After this the five counts add up to i, the number of filled slots.
		pages[4] = i - pages[0] - pages[1] - pages[2] - pages[3];

		// Applies the stored choice between the two image sets for the fixed-index faces. It only
		// renames assets that are already non-null, so the set of entries with images, and thus
		// beginnings, is the same either way.
		replaceVkSmiles( PreferenceManager
				.getDefaultSharedPreferences(KApplication.current)
				.getBoolean("smiles_vk", false) );

		// first chars of all codes that have an image, for a quick check before the full search
		Set<Character> first_chars = new HashSet<>(10);

		// Only entries with both a code and an image contribute, so the pre-check fires only for
		// text that insertSmiles could change.
		for (int j = 0; j < codes.length; j++) {
			if (resources[j] != null && codes[j] != null)
				first_chars.add(codes[j].charAt(0));
		}

		// HashSet iteration order is unspecified; that does not matter, because checkIfSmilesExist
		// tests each char independently.
		beginnings = new char[first_chars.size()];

		int j = 0;
		for (char ch : first_chars)
			beginnings[j++] = ch;
	}

	/**
	 * Returns whether touch exploration is enabled, which is what blind means throughout this
	 * class; the general accessibility flag is only logged. The context must provide the
	 * accessibility system service.
	 */
	public static boolean initBlind(Context c) {
		AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
		Log.i("Kate.SmileHelper", "isAccessibilityEnabled=" + isAccessibilityEnabled);
		return isExploreByTouchEnabled;
	}

	/**
	 * Sends a single ACTION_DOWN delete key event to the field so that the field's normal delete
	 * handling runs; no ACTION_UP is sent. Null fields are ignored, and any failure is reported
	 * rather than thrown.
	 */
	public static void sendBackspace(EditText editText) {
		try {
			if (editText != null)
				editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Reads the replace_smiles preference, defaulting to true; insertSmiles turns off description
	 * replacement when it is false.
	 */
	public static boolean addSmileDescriptions() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("replace_smiles", true);
	}

	/**
	 * Computes the touch-exploration flag from the application context on the first call and
	 * returns the cached value afterwards.
	 */
	public static boolean isBlind() {
		if (blind == null)
			blind = initBlind(KApplication.current);
		return blind;
	}

	/**
	 * The model check is cached after the first call; insertSmiles combines it with API 22 to turn
	 * off description replacement.
	 */
	public static boolean isRiva () {
		if (is_riva == null)
			is_riva = Build.MODEL.endsWith("S500C");
		return is_riva;
	}

	/**
	 * Builds the text that replaces code i for screen-reader users: the prefix plus strings[i], or
	 * the prefix alone when no description exists. It unboxes blind, so blind must be set first
	 * (insertSmiles does this). When blind is false a fixed four-char filler is returned.
	 */
	public static String getReplaceString(int i) {
		if (blind) {
			if (strings[i] != null)
				return "смайл " + strings[i];
			else
				return "смайл";
		}
		else
			return "xxxx";
	}

	/**
	 * Coarse pre-check that returns true if body contains any char in beginnings. A hit does not
	 * guarantee a table emoji, since another emoji with the same high surrogate also matches. A
	 * miss proves insertSmiles would change nothing, so callers can return body untouched. body
	 * must not be null.
	 */
	public static boolean checkIfSmilesExist(String body) {
		for (char c : beginnings) {
			if (body.indexOf(c) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Decoded bitmaps keyed by asset name and shared by all callers. Without a sizeOf override,
	 * LruCache counts entries, so at most 10 bitmaps are kept; evicted ones are decoded again when
	 * next needed.
	 */
	public static final LruCache<String, Bitmap> cache = new LruCache<>(10);

	/**
	 * Adds an ImageSpan over each occurrence of every emoji that has an image, scanning the table
	 * in order and each code left to right. text must hold the same characters as body, because
	 * indices found in body are applied to text. When descriptions are enabled, each emoji is
	 * first replaced in text by its spoken description, and the span then covers that description.
	 * Total spans are capped at max_smiles.
	 */
	public static void insertSmiles (Context context, String body, Editable text, boolean replace_with_desc) {
		try {
			// blind is initialized here because getReplaceString unboxes it below.
			if (blind == null)
				blind = initBlind(context);

			// number of images inserted so far, limited by max_smiles
			int smiles_count = 0;

			// Description replacement is turned off on this model at API 22, when touch
			// exploration is off, and when the replace_smiles preference is off; the parameter
			// only takes effect when all three allow it.
			if (isRiva() && Build.VERSION.SDK_INT == 22)
				replace_with_desc = false;

			if (!blind)
				replace_with_desc = false;

			if (!addSmileDescriptions())
				replace_with_desc = false;

			// Table order sets precedence: an earlier code is spanned first, and with description
			// replacement a replaced emoji is already gone from body before later codes are
			// searched.
			for (int j = 0; j < codes.length; j++) {

				if (resources[j] == null || codes[j] == null)
					continue;

				// Search start within body; after each match it moves past the span, so the same
				// occurrence is never matched twice.
				int index = 0;
				while (true) {
					index = body.indexOf(codes[j], index);

					if (index == -1)
						break;

					// the female and male variants have their own images
					if (codes[j].equals("🤦")) {
						// Plain facepalm is two chars, so the joiner sits at index+2 and ♀ at
						// index+3. The four-char combined sequence already has its own span, so
						// the search resumes after it. The length check keeps both charAt calls in
						// range.
						int end = index + 4;
						if (body.length() >= end && body.charAt(index + 2) == '\u200d' && body.charAt(index + 3) == '\u2640') {
							index = end;
							continue;
						}
					}

					if (codes[j].equals("🤷")) {
						int end = index + 4;
						if (body.length() >= end && body.charAt(index + 2) == '\u200d' && body.charAt(index + 3) == '\u2642') {
							index = end;
							continue;
						}
					}

					// break only leaves this code's loop, but every later code also breaks at its
					// first match, so the total never exceeds max_smiles. Example: with max_smiles
					// 40 and 50 table emoji in body, the first 40 matches in table order get
					// images and the rest stay text.
					if (smiles_count >= max_smiles)
						break;

					smiles_count++;

					String desc = getReplaceString(j);

					// When replacement is on, blind is true because of the guard above, so the
					// whole emoji is replaced by the full description. body is refreshed so that
					// later searches and the skin-tone check use the new positions. Example: a
					// 2-char emoji at index 5 replaced by a 10-char description makes text 8 chars
					// longer, and the span covers indices 5 to 15.
					if (replace_with_desc) {
						text.replace(index, index + codes[j].length(), desc,
								0, blind ? desc.length() : codes[j].length());
						if (blind)
							body = text.toString();
					}

					// Each asset is decoded once and then reused through the shared cache; a
					// missing asset throws, which ends the whole call through the catch below.
					Bitmap bitmap = cache.get(resources[j]);
					if (bitmap == null) {
						InputStream stream = context.getAssets().open(resources[j] + ".png");
						bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
						cache.put(resources[j], bitmap);
					}
					// Each span gets its own drawable wrapping the shared bitmap, sized to the
					// square side computed at class load.
					Drawable d = new BitmapDrawable(context.getResources(), bitmap);
					d.setBounds(0, 0, size, size);

					ImageSpan span = new ImageSpan(d);
					// The span length is the description length when the description replaced the
					// emoji; otherwise it is the emoji's own length in chars, 2 for most entries
					// and 1 for ☺.
					int len = replace_with_desc && blind ? desc.length() : codes[j].length();

					// a following light skin tone modifier is covered by the same image
					if (body.length() >= index + len + 2 && body.charAt(index + len) == '\uD83C' && body.charAt(index + len + 1) == '\uDFFB')
						len += 2;

					// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted later at either
					// edge is not absorbed into the image.
					text.setSpan(span, index, index + len, 33);
					// Moving past the span, including any skin-tone modifier, stops the next
					// search from landing inside it.
					index += len;
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			// body is included in the report; text keeps whatever spans and replacements were made
			// before the failure.
			Helper.reportError(ex, body);
		}
	}

	/**
	 * Returns the original String when the pre-check finds nothing, otherwise a new
	 * SpannableStringBuilder with images, so callers must accept either type.
	 */
	public static CharSequence getSmiledText(Context context, String body) {
		if (!checkIfSmilesExist(body))
			return body;
		SpannableStringBuilder text = new SpannableStringBuilder(body);
		insertSmiles(context, body, text, true);
		return text;
	}

	/**
	 * Adds spans to body in place and returns the same object; description replacement may change
	 * its length and content.
	 */
	public static SpannableStringBuilder getSmiledText(Context context, SpannableStringBuilder body) {
		String text = body.toString();
		if (!checkIfSmilesExist(text))
			return body;
		insertSmiles(context, text, body, true);
		return body;
	}

	/**
	 * Recent emoji codes, most recent first; null until getRecentSmiles first loads them, then
	 * shared and changed by setRecentSmileAndSave.
	 */
	public static ArrayList<String> recent_smiles;

	/**
	 * Loads the list once from the recent_smiles_codes preference, a ;-separated string; later
	 * calls return the same list without rereading preferences. If the stored value is empty, a
	 * built-in default of 32 codes is used. On failure the list stays empty but non-null, so
	 * loading is not retried.
	 */
	public static ArrayList<String> getRecentSmiles (Context context) {
		if (recent_smiles == null) {
			recent_smiles = new ArrayList<>();
			try {
				String value = PreferenceManager
						.getDefaultSharedPreferences(context)
						.getString("recent_smiles_codes", "");
				// split(";") drops trailing empty strings, so a trailing separator adds no blank
				// entry; the codes are not checked against the table here.
				if (Helper.isNotEmpty(value) ) {
					String[] values = value.split(";");
					recent_smiles.addAll(Arrays.asList(values));
				}
				else
					recent_smiles.addAll(Arrays.
							asList("\uD83D\uDE02", "\uD83D\uDE04", "❤", "\uD83D\uDE18", "\uD83D\uDC8B",
									"\uD83D\uDE0A", "\uD83D\uDE01", "\uD83D\uDE0D", "☺", "\uD83E\uDD23",
									"\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE2D", "\uD83D\uDE05", "\uD83D\uDE09",
									"\uD83E\uDD70", "\uD83D\uDE06", "\uD83E\uDD17", "\uD83D\uDC4D", "\uD83D\uDE33",
									"\uD83E\uDD7A", "\uD83D\uDE0F", "\uD83D\uDE0C", "\uD83D\uDE14", "\uD83D\uDE22",
									"\uD83D\uDE21", "\uD83D\uDE4F", "\uD83D\uDE39", "\uD83D\uDE08", "\uD83D\uDE1C",
									"\uD83E\uDD14", "\uD83D\uDC96"));
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
		return recent_smiles;
	}

	/**
	 * Moves code to the front of the recent list, trims the list to 30 and saves it as a
	 * ;-separated string. Example: list [a, b, c] with code b gives [b, a, c], stored as "b;a;c";
	 * a new code d then gives [d, b, a, c].
	 */
	public static void setRecentSmileAndSave (Context context, String code) {
		try {
			if (recent_smiles == null)
				getRecentSmiles(context);

			// remove(Object) drops the first equal entry, so a repeated code is moved rather than
			// duplicated.
			recent_smiles.remove(code);
			recent_smiles.add(0, code);

			// Trimming to 30 also cuts the 32-entry default list the first time anything is saved.
			if (recent_smiles.size() > 30)
				recent_smiles.subList(30, recent_smiles.size()).clear();

			// The separator goes only between entries, and the loop stops at the 30th item.
			String values = "";
			for (int i = 0; i < recent_smiles.size(); i++) {
				values += recent_smiles.get(i);
				if (i < recent_smiles.size() - 1 && i < 29)
					values += ";";
				if (i >= 29)
					break;
			}

			// apply() writes asynchronously, but the in-memory list is already updated, so reads
			// in this process see the new order at once.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("recent_smiles_codes", values).apply();

		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Resolves each recent code to its asset name by a linear search of the table, keeping the
	 * recent order. Codes absent from this device's table, such as ones guarded by a newer API
	 * level, are dropped. Codes in the table without an image come back with res null. Errors are
	 * reported, and whatever was collected is returned.
	 */
	public static ArrayList<ResCodePair> getRecentPairs (Context context) {
		ArrayList<ResCodePair> result = new ArrayList<>();
		try {
			ArrayList<String> recent_codes = getRecentSmiles(context);

			for (String recent_code : recent_codes) {
				for (int i = 0; i < SmileHelper.codes.length; i++) {
					if (SmileHelper.codes[i] != null && SmileHelper.codes[i].equals(recent_code)) {
						ResCodePair pair = new ResCodePair();
						pair.code = recent_code;
						pair.res = SmileHelper.resources[i];
						result.add(pair);
						break;
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return result;
	}

	/**
	 * Switches ten faces between the regular assets and the _vk variants by fixed index; those
	 * indices stay valid only because every entry up to 🤕 is unconditional. Only the names change,
	 * so bitmaps cached for the other set remain under their old keys.
	 */
	public static void replaceVkSmiles (boolean replace) {
		if (replace) {
			resources[1] = "smile02_vk";
			resources[4] = "smile148_vk";
			resources[11] = "smile05_vk";
			resources[18] = "smile09_vk";
			resources[21] = "smile12_vk";
			resources[56] = "smile10_vk";
			resources[57] = "smile156_vk";
			resources[31] = "smile15_vk";
			resources[43] = "smile22_vk";
			resources[14] = "smile23_vk";
		}
		else {
			resources[1] = "smile02";
			resources[4] = "smile148";
			resources[11] = "smile05";
			resources[18] = "smile09";
			resources[21] = "smile12";
			resources[56] = "smile10";
			resources[57] = "smile156";
			resources[31] = "smile15";
			resources[43] = "smile22";
			resources[14] = "smile23";
		}
	}
	
	/**
	 * Cap on image spans per insertSmiles call; the static block below lowers it for specific
	 * device models at API 29.
	 */
	public static int max_smiles = 1000;

	static {
		// These per-model limits apply only on API 29; every other device keeps 1000.
		if (Build.VERSION.SDK_INT == 29) {
			if (Build.MODEL.startsWith("SM-A505F"))
				max_smiles = 100;
			if (Build.MODEL.equals("M2007J20CG"))
				max_smiles = 100;
			if (Build.MODEL.equals("SM-A305FN"))
				max_smiles = 67;
			if (Build.MODEL.equals("A5_Pro"))
				max_smiles = 40;
			if (Build.MODEL.equals("Redmi Note 9 Pro"))
				max_smiles = 40;
			if (Build.MODEL.equals("MI 9"))
				max_smiles = 40;
		}

		// The dimension is returned in pixels and truncated to int, and smaller sizes get the
		// larger factor. Example: 16 px becomes 24, while 20 px becomes 27 (20 × 1.35).
		size = (int) KApplication.current.getResources().getDimension(R.dimen.text_size_small);
		if (size > 18)
			size *= 1.35;
		else
			size *= 1.5;
		// Compound assignment narrows back to int, so a scale of 1.2 turns 27 into 32 (32.4
		// truncated); a scale of 1 or less leaves the size unchanged.
		if (ScaleTextView.scale > 1)
			size *= ScaleTextView.scale;
	}
}
