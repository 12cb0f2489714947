/*
 * Picks how to play a video and starts playback. The fetch methods request one video record by an
 * owner_video or owner_video_key id on a new thread, show the progress bar until the callback
 * fires, and send the first result to one of several routes: the external player,
 * VideoViewActivity, a browser chooser, the quality menu or the install-suggestion dialog.
 * getVideoUrl chooses the URL; it orders the mp4 fields by the stored quality preference, then
 * falls back to the flv, hls, live and external fields. playExternal rewrites that URL, guesses a
 * MIME type and fires an ACTION_VIEW intent, and falls back to the internal player or to
 * showInstructions when no app answers. Settings come from default SharedPreferences through the
 * static KApplication.current, and requests go through KApplication.session.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Video;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.video_cache.VideoCache;
import com.zaltatro.utils.ProxyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods; the abstract modifier stops direct instantiation, and callers use the
 * class name.
 */
public abstract class VideoLogic {

    /**
     * Shows a four-entry chooser of playback routes for a video that has already been fetched.
     * Each item carries a code apart from its position, and the click handler switches on
     * menuItems.get(item).code, so reordering the list changes what is shown without breaking
     * dispatch. This method does not post to the UI thread itself; fetchAndPlayWith wraps it in
     * runOnUiThread.
     */
    public static void displayPlayWith(final Video video, final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        menuItems.add(new MenuItemDetails(R.string.player_external, 0));
        menuItems.add(new MenuItemDetails(R.string.player_internal, 1));
        menuItems.add(new MenuItemDetails(R.string.player_browser, 2));
        menuItems.add(new MenuItemDetails(R.string.player_browser_player, 3));
        Dialog dialog = new AlertDialog.Builder(activity)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (menuItems.get(item).code) {
                            case 0:
                                playExternal(video, activity, null);
                                break;
                            case 1:
                                playInternal(video, activity);
                                break;
                            case 2:
                                // Code 2 passes the Video object's own getVideoUrl(), which is a
                                // different method from the static getVideoUrl(Video) below; code
                                // 3 passes the player field instead.
                                playBrowser(video.getVideoUrl(), activity);
                                break;
                            case 3:
                                playBrowser(video.player, activity);
                                break;
                        }
                    }
                }).create();
        // Tapping outside the menu dismisses it and starts no playback.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists only the qualities whose URL fields are non-empty and sends the picked URL to
     * playExternal. The dialog is posted through runOnUiThread, so callers such as the
     * fetchAndPlay callback can reach it from any thread.
     */
    public static void displayQualityMenu(final Video video, final Activity activity) {
        ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
        if (!TextUtils.isEmpty(video.mp4_240))
            items.add(new MenuItemDetails("240", 240));
        if (!TextUtils.isEmpty(video.mp4_360))
            items.add(new MenuItemDetails("360", 360));
        if (!TextUtils.isEmpty(video.mp4_480))
            items.add(new MenuItemDetails("480", 480));
        if (!TextUtils.isEmpty(video.mp4_720))
            items.add(new MenuItemDetails("HD-720", 720));
        if (!TextUtils.isEmpty(video.mp4_1080))
            items.add(new MenuItemDetails("Full HD-1080", 1080));
        if (!TextUtils.isEmpty(video.mp4_1440))
            items.add(new MenuItemDetails("QHD-1440", 1440));
        if (!TextUtils.isEmpty(video.mp4_2160))
            items.add(new MenuItemDetails("4K-2160", 2160));
        // Code 2000 only has to differ from the resolution codes. Display order comes from
        // insertion order, so HLS appears after 4K even though 2000 is less than 2160.
        if (!TextUtils.isEmpty(video.hls_ondemand))
            items.add(new MenuItemDetails("HLS", 2000));
        // Example: a video with only mp4_360 set still gets a one-item menu. A video with none of
        // these eight fields set goes straight to playExternal with a null url, which falls back
        // through getVideoUrl to flv_320, hls, live or external.
        if (items.isEmpty()) {
            playExternal(video, activity, null);
            return;
        }
        // The finishing check comes after the empty-list branch, so a video with no menu URLs is
        // still handed to playExternal while the activity is closing.
        if (activity.isFinishing()) {
            return;
        }
        // Bound to a final local so that the anonymous classes below can capture it.
        final ArrayList<MenuItemDetails> menuItems = items;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(R.string.label_quality_video)
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (menuItems.get(item).code) {
                                case 240:
                                    playExternal(video, activity, video.mp4_240);
                                    break;
                                case 360:
                                    playExternal(video, activity, video.mp4_360);
                                    break;
                                case 480:
                                    playExternal(video, activity, video.mp4_480);
                                    break;
                                case 720:
                                    playExternal(video, activity, video.mp4_720);
                                    break;
                                case 1080:
                                    playExternal(video, activity, video.mp4_1080);
                                    break;
                                case 1440:
                                    playExternal(video, activity, video.mp4_1440);
                                    break;
                                case 2000:
                                    playExternal(video, activity, video.hls_ondemand);
                                    break;
                                case 2160:
                                    playExternal(video, activity, video.mp4_2160);
                                    break;
                            }
                        }
                    }).show();
            }
        });
    }

    /**
     * Default entry point. It skips the quality menu, which also turns on the cache lookup.
     */
    public static void fetchAndPlay(long video_id, long owner_id, String access_key, final BaseActivity activity) {
        fetchAndPlay(video_id, owner_id, access_key, activity, false);
    }

    /**
     * Plays the video named by owner_id, video_id and an optional access_key. Without the quality
     * menu, a URL found by VideoCache skips the network and goes to playExternal with a null
     * Video, so no title extra or restriction toast is attached. Otherwise it shows the progress
     * bar, requests the record on a new thread and lets callback_video choose the route.
     */
    public static void fetchAndPlay(final long video_id, final long owner_id, final String access_key, final BaseActivity activity, final boolean display_quality_menu) {
        if(!display_quality_menu) {
            String url = VideoCache.tryFromCache(video_id, owner_id);
            if(url != null) {
               playExternal(null, activity, url);
               return;
            }
        }
        // activityRef is only a final alias; it refers to the same activity as the parameter.
        final BaseActivity activityRef = activity;
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                // The progress bar is cleared on both the error path and the ready path, so it
                // does not stay up once the request ends.
                activityRef.showProgressBar(false);
                super.error(e);
            }
            @Override
            public void ready(Object result) {
                activityRef.showProgressBar(false);
                ArrayList<Video> videoList = (ArrayList<Video>) result;
                // A null or empty result ends quietly after the bar is hidden, and nothing is
                // shown to the user.
                if (videoList == null || videoList.isEmpty()) {
                    return;
                }
                final Video video = videoList.get(0);
                // A video_hls.php link is resolved to a direct playlist entry before any routing,
                // because getVideoUrl may pick the hls field. getDirectHLSUrl does a blocking HTTP
                // read and returns the original link if an exception is thrown.
                if (isPHPUrlHLS(video.hls)) {
                    video.hls = getDirectHLSUrl(video.hls);
                }
                if (display_quality_menu) {
                    displayQualityMenu(video, activityRef);
                    return;
                }
                // Routing order: the internal player is used when the proxy is enabled and the URL
                // contains vkuservideo or userapi.com. It is used next when the URL looks like mp4
                // and video_internal is on. Otherwise the external player is used. Example: a
                // .720.mp4 URL with the proxy off and video_internal false goes to playExternal,
                // which recomputes the same URL from video.
                String video_url = getVideoUrl(video);
                boolean vkvd = (video_url != null) && (video_url.contains("vkuservideo") || video_url.contains("userapi.com"));
                // guessVideoType also maps ://vkvd, ://vdvk and .vkuser.net/ URLs to video/mp4, so
                // those count as mp4 here even without a .mp4 in the text.
                boolean mp4 = (video_url != null) && "video/mp4".equals(guessVideoType(video_url));
                if (ProxyManager.getEnabled() && vkvd) {
                    playInternal(video, activityRef);
                    return;
                }
                if(mp4 && videoInternal()) {
                    playInternal(video, activityRef);
                    return;
                }
                playExternal(video, activityRef, null);
            }
        };
        activity.showProgressBar(true);
        // The request runs on a plain new thread. The id string is owner_video or owner_video_key;
        // for example, owner 5, video 77 and key ab give 5_77_ab.
        new Thread() {
            @Override
            public void run() {
                String videos = owner_id + "_" + video_id;
                if (!TextUtils.isEmpty(access_key)) {
                    videos += "_" + access_key;
                }
                KApplication.session.getVideo(videos, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Does the same fetch as fetchAndPlay but always goes to the network without checking
     * VideoCache. It ends in the route chooser rather than choosing a player automatically.
     */
    public static void fetchAndPlayWith(final long video_id, final long owner_id, final String access_key, final BaseActivity activity) {
        final BaseActivity activityRef = activity;
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                activityRef.showProgressBar(false);
                super.error(e);
            }
            @Override
            public void ready(Object result) {
                activityRef.showProgressBar(false);
                ArrayList<Video> videoList = (ArrayList<Video>) result;
                // Unlike fetchAndPlay, this returns when the activity is finishing, before HLS
                // resolution and before the dialog.
                if (videoList == null || videoList.isEmpty() || activityRef.isFinishing()) {
                    return;
                }
                final Video v = videoList.get(0);
                if (isPHPUrlHLS(v.hls)) {
                    v.hls = getDirectHLSUrl(v.hls);
                }
                // displayPlayWith builds a dialog without switching threads, so the call is posted
                // to the UI thread here.
                activityRef.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayPlayWith(v, activityRef);
                    }
                });
            }
        };
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                String videos = owner_id + "_" + video_id;
                if (!TextUtils.isEmpty(access_key)) {
                    videos += "_" + access_key;
                }
                KApplication.session.getVideo(videos, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Fetches the video only to learn its preferred URL, then shows install suggestions for
     * players that suit that URL type; nothing is played. The hls field is not resolved here, so a
     * raw video_hls.php URL falls into the m3u8 type unless an earlier check in
     * getVideoTypeForFlurry matches.
     */
    public static void fetchAndShowInstructions(final long video_id, final long owner_id, final String access_key, final BaseActivity activity) {
        final BaseActivity activityRef = activity;
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                activityRef.showProgressBar(false);
                super.error(e);
            }
            @Override
            public void ready(Object result) {
                activityRef.showProgressBar(false);
                ArrayList<Video> videoList = (ArrayList<Video>) result;
                if (videoList == null || videoList.isEmpty()) {
                    return;
                }
                Video video = videoList.get(0);
                String video_url = getVideoUrl(video);
                showInstructionsOnUiThread(activityRef, video_url);
            }
        };
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                String videos = owner_id + "_" + video_id;
                if (!TextUtils.isEmpty(access_key)) {
                    videos += "_" + access_key;
                }
                KApplication.session.getVideo(videos, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Downloads the playlist at url and collects each line that does not start with #, then lets
     * getHLSUrlbyQuality choose one by the stored preference. A response other than 200 leaves the
     * list empty, so the result is null rather than url; only a thrown exception reaches the final
     * return of url.
     */
    public static String getDirectHLSUrl(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL to_load = new URL(url);
            ArrayList<String> qualities = new ArrayList<String>();
            urlConnection = (HttpURLConnection) to_load.openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.startsWith("#")) {
                        qualities.add(line);
                    }
                }
                // Only the buffered stream is closed here. The finally block disconnects the
                // connection on every path where one was opened.
                in.close();
            }
            return getHLSUrlbyQuality(qualities);
        } catch (MalformedURLException urlEx) {
            urlEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t, url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after a caught exception, so the caller keeps the original link.
        return url;
    }

    /**
     * This is a substring test, not a suffix test: .mp4 anywhere, even in a query, gives mp4, and
     * .mp4 wins when both markers appear.
     */
    public static String getExtension(String url) {
        if(url == null) {
            return null;
        }
        if(url.contains(".mp4")) {
            return "mp4";
        }
        if(url.contains(".flv")) {
            return "flv";
        }
        return null;
    }

    /**
     * Builds a file name from the title, passed through Helper.limitFilename, plus the URL's
     * extension, with mp4 as the default when getExtension finds none. It returns null when the
     * video, title or url is missing, and playExternal then leaves out the filename extra.
     */
    public static String getFilename(Video video, String url) {
        if(video == null || video.title == null || url == null) {
            return null;
        }
        String ext = getExtension(url);
        if(ext == null) {
            ext = "mp4";
        }
        return Helper.limitFilename(video.title) + "." + ext;
    }

    //Picks the playlist entry at the preferred quality index, or the last one if there are fewer
    public static String getHLSUrlbyQuality(ArrayList<String> qualities) {
        // Example: with preference 2 and three entries the third entry is returned; with
        // preference 4 and three entries the last entry (index 2) is returned; with no entries the
        // result is null. The preference is used as a position, so the playlist's order decides
        // what each level selects.
        int pref = getQualityPreference();
        if (qualities.size() > pref) {
            return qualities.get(pref);
        }
        if (!qualities.isEmpty()) {
            return qualities.get(qualities.size() - 1);
        }
        return null;
    }

    /**
     * Reads the string stored under key_hd_quality_video, with "0" as the default, and parses it
     * to an int. getVideoUrl gives special orders to 1 through 4 and treats every other value like
     * 0, while getHLSUrlbyQuality uses the value as a list index. It depends on
     * KApplication.current being set before the first call.
     */
    public static int getQualityPreference() {
        Context context = KApplication.current;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = preferences.getString(context.getString(R.string.key_hd_quality_video), "0");
        return Integer.parseInt(pref);
    }

    /**
     * Appends matching name and link entries for the given type, so names.get(i) pairs with
     * links.get(i). The types are the tags from getVideoTypeForFlurry; a tag with no branch here,
     * such as ivi, adds nothing. Each type matches one branch of at most four entries, which fits
     * the four button slots in showInstructions.
     */
    public static void getRecommendedPlayers(String videoType, ArrayList<String> names, ArrayList<String> links) {
        if ("mp4".equals(videoType) || "vkvd".equals(videoType) || "vkuser".equals(videoType)) {
            names.add("MX Player");
            links.add("market://details?id=com.mxtech.videoplayer.ad");
            names.add("VLC");
            links.add("market://details?id=org.videolan.vlc");
            names.add("BSPlayer FREE");
            links.add("market://details?id=com.bsplayer.bspandroid.free");
            names.add("KMPlayer");
            links.add("market://details?id=com.kmplayer");
        }
        if("youtube".equals(videoType)) {
            names.add("YouTube");
            links.add("market://details?id=com.google.android.youtube");
        }
        if("flv".equals(videoType)) {
            names.add("MX Player");
            links.add("market://details?id=com.mxtech.videoplayer.ad");
            names.add("VLC");
            links.add("market://details?id=org.videolan.vlc");
            names.add("BSPlayer FREE");
            links.add("market://details?id=com.bsplayer.bspandroid.free");
            names.add("KMPlayer");
            links.add("market://details?id=com.kmplayer");
        }
        if("rutube".equals(videoType)) {
            names.add("Rutube");
            links.add("market://details?id=ru.rutube.app");
        }
        if("coub".equals(videoType)) {
            names.add("Coub Player");
            links.add("market://details?id=ru.tihelper.coubclient");
        }
        if("vimeo".equals(videoType)) {
            names.add("Filmo HD for Vimeo");
            links.add("market://details?id=com.husseinala.vimeoplayer");

            names.add("Vimeo");
            links.add("market://details?id=com.vimeo.android.videoapp");
        }
        if("m3u8".equals(videoType)) {
            names.add("MX Player");
            links.add("market://details?id=com.mxtech.videoplayer.ad");
            names.add("VLC");
            links.add("market://details?id=org.videolan.vlc");
            names.add("KMPlayer");
            links.add("market://details?id=com.kmplayer");
        }
    }

    /**
     * Classifies a URL into a short tag by checking lowercase substrings in order, and the first
     * match wins. For example, a .mp4 file on a host containing vimeo returns mp4, not vimeo. A
     * null URL returns the literal string "null".
     */
    public static String getVideoTypeForFlurry(String videoUrl) {
        if(videoUrl == null) {
            return "null";
        }
        // Lowercasing lets the checks match mixed-case hosts, and the fallback prefix is also
        // returned in lowercase.
        videoUrl = videoUrl.toLowerCase();
        if(videoUrl.contains(".mp4")) {
            return "mp4";
        }
        if(videoUrl.contains(".flv")) {
            return "flv";
        }
        if(videoUrl.contains("youtu")) {
            return "youtube";
        }
        if(videoUrl.contains("rutube")) {
            return "rutube";
        }
        if(videoUrl.contains("vimeo")) {
            return "vimeo";
        }
        if(videoUrl.contains("coub.com")) {
            return "coub";
        }
        if(videoUrl.contains("ivi.ru")) {
            return "ivi";
        }
        if(videoUrl.contains("carambatv.ru")) {
            return "carambatv";
        }
        if(videoUrl.contains("dailymotion.com")) {
            return "dailymotion";
        }
        if(videoUrl.contains("now.ru")) {
            return "now";
        }
        if(videoUrl.contains("megogo.net")) {
            return "megogo";
        }
        if(videoUrl.contains("myvi.ru")) {
            return "myvi";
        }
        if(videoUrl.contains("1tv.ru")) {
            return "1tv";
        }
        if(videoUrl.contains("molodejj.tv")) {
            return "molodejj";
        }
        if(videoUrl.contains("tvigle.ru")) {
            return "tvigle";
        }
        if(videoUrl.contains("tchkcdn.com") || videoUrl.contains("tochka.net")) {
            return "tochka";
        }
        if(videoUrl.contains("rutv.ru")) {
            return "rutv";
        }
        if(videoUrl.contains("zoomby.ru")) {
            return "zoomby";
        }
        if(videoUrl.contains("kinopoisk.ru")) {
            return "kinopoisk";
        }
        if(videoUrl.contains("videomore.ru")) {
            return "videomore";
        }
        if(videoUrl.contains("tvzavr.ru")) {
            return "tvzavr";
        }
        if(videoUrl.contains("bigmir.net")) {
            return "bigmir";
        }
        if(videoUrl.contains("vireg.tv")) {
            return "vireg";
        }
        if(videoUrl.contains("pladform")) {
            return "pladform";
        }
        if(videoUrl.contains("smexo.tv")) {
            return "smexo.tv";
        }
        if(videoUrl.contains("videocore")) {
            return "videocore";
        }
        if(videoUrl.contains("ntv.ru")) {
            return "ntv.ru";
        }
        if(videoUrl.contains("vine.co")) {
            return "vine";
        }
        // The m3u8 check runs before the vkvd and vkuser checks, so a playlist on those hosts is
        // tagged m3u8.
        if(videoUrl.contains("m3u8") || videoUrl.contains("video_hls")) {
            return "m3u8";
        }
        if(videoUrl.contains("://vkvd")) {
            return "vkvd";
        }
        if(videoUrl.contains(".vkuser.net/")) {
            return "vkuser";
        }
        // Both ://vkvd and ://vdvk give the same vkvd tag, which getRecommendedPlayers groups with
        // mp4.
        if(videoUrl.contains("://vdvk")) {
            return "vkvd";
        }
        // URLs that match no check return their first 30 characters. A 45-character URL yields
        // characters 0 to 29, and a 12-character URL is returned whole.
        int max = videoUrl.length() >= 30 ? 30 : videoUrl.length();
        return videoUrl.substring(0, max);
    }

    /**
     * Returns the first non-empty URL from a priority list: five mp4 fields ordered by the quality
     * preference, then flv_320, hls, live and external. Each level starts at its own resolution,
     * walks down to 240, then goes up through the higher ones; for example, preference 3 with only
     * mp4_360 and mp4_1080 set returns mp4_360. It returns null when all nine fields are empty.
     * mp4_1440, mp4_2160 and hls_ondemand are never chosen here; only displayQualityMenu offers
     * them.
     */
    public static String getVideoUrl(Video video) {
        int quality = getQualityPreference();
        // The capacity of 9 matches the five mp4 entries plus the four fallbacks.
        ArrayList<String> videoUrls = new ArrayList<String>(9);
        if (quality == 4) {
            videoUrls.addAll(Arrays.asList(new String[]{video.mp4_1080, video.mp4_720, video.mp4_480, video.mp4_360, video.mp4_240}));
        } else if (quality == 3) {
            videoUrls.addAll(Arrays.asList(new String[]{video.mp4_720, video.mp4_480, video.mp4_360, video.mp4_240, video.mp4_1080}));
        } else if (quality == 2) {
            videoUrls.addAll(Arrays.asList(new String[]{video.mp4_480, video.mp4_360, video.mp4_240, video.mp4_720, video.mp4_1080}));
        } else if (quality == 1) {
            videoUrls.addAll(Arrays.asList(new String[]{video.mp4_360, video.mp4_240, video.mp4_480, video.mp4_720, video.mp4_1080}));
        } else {
            videoUrls.addAll(Arrays.asList(new String[]{video.mp4_240, video.mp4_360, video.mp4_480, video.mp4_720, video.mp4_1080}));
        }
        videoUrls.add(video.flv_320);
        videoUrls.add(video.hls);
        videoUrls.add(video.live);
        videoUrls.add(video.external);
        String video_url = null;
        for (String url : videoUrls) {
            if (!TextUtils.isEmpty(url)) {
                video_url = url;
                break;
            }
        }
        Log.i("Kate.VideoLogic", "getVideoUrl url=" + video_url);
        return video_url;
    }

    /**
     * Maps URL substrings to a MIME type for the intent, and returns null when nothing matches, so
     * playExternal then sets the data without a type. Unlike getVideoTypeForFlurry it does not
     * lowercase, so an uppercase .MP4 yields null. Callers in this class pass a non-null url:
     * fetchAndPlay checks first, and playExternal reaches it only in its non-empty branch.
     */
    public static String guessVideoType(String url) {
        if (url.contains(".mp4")) {
            return "video/mp4";
        }
        if (url.contains(".flv")) {
            return "video/x-flv";
        }
        if (url.contains(".m3u8")) {
            return "application/x-mpegURL";
        }
        if (url.contains("://vkvd")) {
            return "video/mp4";
        }
        if (url.contains(".vkuser.net/")) {
            return "video/mp4";
        }
        if (url.contains("://vdvk")) {
            return "video/mp4";
        }
        return null;
    }

    /**
     * Detects the indirect HLS link that getDirectHLSUrl resolves. A null returns false, so
     * callers can pass the hls field without checking it.
     */
    public static boolean isPHPUrlHLS(String url) {
        return url != null && url.contains("video_hls.php");
    }

    /**
     * Opens a store or web link with ACTION_VIEW. When KApplication.isPackageNew() is true, the
     * intent is limited to the com.android.vending package. Any failure, including no matching
     * activity, is printed and reported rather than thrown.
     */
    public static void openLink(String link, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if(KApplication.isPackageNew()) {
                intent.setPackage("com.android.vending");
            }
            activity.startActivity(intent);
        } catch(Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    /**
     * Wraps the view intent in a chooser so the user picks the app each time, and the from_kate
     * boolean extra goes with it. Only ActivityNotFoundException is caught here; other exceptions
     * reach the caller.
     */
    public static void playBrowser(String url, Activity activity) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.putExtra("from_kate", true);
            activity.startActivity(Intent.createChooser(i, null));
        } catch (ActivityNotFoundException e) {
            Helper.reportError(e, url);
            e.printStackTrace();
        }
    }

    /**
     * Opens url in an app that handles ACTION_VIEW, and computes it from video through getVideoUrl
     * when url is null. The fetchAndPlay cache path passes a null video with a cached url. If
     * content_restricted_message is set, it is shown as a toast, and the launch still goes ahead.
     */
    public static void playExternal(Video video, Activity activity, String url) {
        try {
            if(url == null) {
                url = getVideoUrl(video);
            }
            if(video != null && !TextUtils.isEmpty(video.content_restricted_message) && !activity.isFinishing()) {
                final String message = video.content_restricted_message;
                // The toast is posted to the UI thread and does not hold up the intent below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(KApplication.current, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // With no playable URL, the browser chooser gets the Video object's own getVideoUrl()
            // link instead.
            if (url == null || url.isEmpty()) {
                //something went wrong
                playBrowser(video.getVideoUrl(), activity);
            } else {
                Log.i("Kate.VideoLogic", "video_url " + url);
                // HLS and 1080 URLs keep https; other URLs drop to http when
                // Session.isVideoOverHttp() is on. Example: an https URL containing .720.mp4
                // becomes http, while one containing .1080.mp4 stays https.
                boolean hls = url.contains("m3u8");
                boolean qual_1080 = url.contains(".1080.mp4");
                if(!qual_1080 && Session.isVideoOverHttp() && !hls) {
                    url = url.replace("https://", "http://");
                    Log.i("Kate.VideoLogic", "video_url after https replace " + url);
                }
                // vimeoFix and rutubeFix change only URLs that end in a numeric id on the matching
                // host; all other URLs pass through unchanged.
                url = vimeoFix(url);
                Log.i("Kate.VideoLogic", "video_url after vimeo fix " + url);
                url = rutubeFix(url);
                // The MIME type and file name come from the rewritten URL, so a rutube embed URL
                // gets no MIME type and is sent as plain data.
                String mime = guessVideoType(url);
                String filename = getFilename(video, url);
                Log.i("Kate.VideoLogic", "filename=" + filename);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (mime != null) {
                    intent.setDataAndType(Uri.parse(url), mime);
                } else {
                    intent.setData(Uri.parse(url));
                }
                // Extras are attached only when available: there is no filename without both a
                // title and a url, and no title without a video.
                if (filename != null) {
                    intent.putExtra("com.android.extra.filename", filename);
                }
                if (video != null) {
                    intent.putExtra("title", video.title);
                }
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent. mp4 URLs with a video fall back to the internal player,
            // which recomputes the URL from video and ignores url. Everything else shows install
            // suggestions chosen by URL type.
            if(video != null && url != null && url.contains(".mp4")) {
                playInternal(video, activity);
            } else {
                showInstructionsOnUiThread(activity, url);
            }
        } catch (Throwable t) {
            // Exceptions that Helper.isNoiseException flags are printed but not reported. Reports
            // carry the player field when a video exists.
            if(!Helper.isNoiseException(t)) {
                Helper.reportError(t, video != null ? video.player : null);
            }
            t.printStackTrace();
        }
    }

    /**
     * Starts VideoViewActivity with the URL from getVideoUrl in the video_url extra, so a quality
     * picked elsewhere is not used here. URLs containing youtube or .flv are turned down with only
     * a log line, and the user sees nothing.
     */
    public static void playInternal(Video video, Activity activity) {
        try {
            String video_url = getVideoUrl(video);
            if(video_url.contains("youtube")) {
                Log.i("Kate.VideoLogic", "Can't play youtube in internal player");
                return;
            }
            if(video_url.contains(".flv")) {
                Log.i("Kate.VideoLogic", "Can't play FLV in internal player");
                return;
            }
            Intent vint = new Intent();
            vint.setClass(activity, VideoViewActivity.class);
            vint.putExtra("video_url", video_url);
            activity.startActivity(vint);
        } catch (Throwable t) {
            if(!Helper.isNoiseException(t)) {
                Helper.reportError(t);
            }
            t.printStackTrace();
        }
    }

    /**
     * Rewrites a URL that ends in video.rutube.ru/ followed by digits into the http embed path
     * with the same digits. The $ anchor means a trailing slash or query string leaves the URL
     * unchanged.
     */
    public static String rutubeFix(String url) {
        try {
            Matcher match = Pattern.compile("video\\.rutube\\.ru/(\\d+)$").matcher(url);
            if (match.find()) {
                return "http://rutube.ru/video/embed/" + match.group(1);
            }
            return url;
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
        return url;
    }

    /**
     * Inflates the instructions layout and fills its four button slots, in a fixed order, with the
     * recommended players for videoType; slots past names.size() keep the visibility set by the
     * layout. Each filled button opens its store link through openLink. This touches views, so it
     * has to run on the UI thread, which showInstructionsOnUiThread provides.
     */
    public static void showInstructions(Activity activity, String videoType) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View view = layoutInflater.inflate(R.layout.video_instructions, null);
            ArrayList<View> btnContainers = new ArrayList<View>();
            ArrayList<TextView> tvButtons = new ArrayList<TextView>();
            // The slot order pairs fl_button_bg with button3, fl_button_bg2 with button1,
            // fl_button_bg3 with button2 and fl_button_bg4 with button4, so the first
            // recommendation lands in button3.
            btnContainers.add(view.findViewById(R.id.fl_button_bg));
            tvButtons.add((TextView) view.findViewById(R.id.button3));
            btnContainers.add(view.findViewById(R.id.fl_button_bg2));
            tvButtons.add((TextView) view.findViewById(R.id.button1));
            btnContainers.add(view.findViewById(R.id.fl_button_bg3));
            tvButtons.add((TextView)view.findViewById(R.id.button2));
            btnContainers.add(view.findViewById(R.id.fl_button_bg4));
            tvButtons.add((TextView) view.findViewById(R.id.button4));
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> links = new ArrayList<String>();
            getRecommendedPlayers(videoType, names, links);
            for(int i = 0; i < names.size(); i++) {
                btnContainers.get(i).setVisibility(View.VISIBLE);
                tvButtons.get(i).setText(names.get(i));
                // The link is copied to a final local on each pass, so each listener opens its own
                // entry.
                final String url = links.get(i);
                tvButtons.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(url, activity);
                    }
                });
            }
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setView(view)
                    .setPositiveButton(R.string.close, null)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    /**
     * Classifies the URL on the calling thread, then posts the dialog to the UI thread. A null URL
     * becomes the type "null", which matches no recommendations, so the dialog opens with no
     * buttons filled in.
     */
    public static void showInstructionsOnUiThread(final Activity activity, String videoUrl) {
        final String videoType = getVideoTypeForFlurry(videoUrl);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInstructions(activity, videoType);
            }
        });
    }

    /**
     * Reads the video_internal switch, which is off by default. fetchAndPlay checks it only for
     * URLs that look like mp4.
     */
    public static boolean videoInternal() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("video_internal", false);
    }

    /**
     * Turns a URL ending in vimeo.com/ plus digits into the http player.vimeo.com/video/ form with
     * the same digits; anything else is returned unchanged. An already rewritten URL does not
     * match again, because video/ sits between the host and the digits.
     */
    public static String vimeoFix(String url) {
        try {
            Matcher match = Pattern.compile("vimeo\\.com/(\\d+)$").matcher(url);
            if (match.find()) {
                return "http://player.vimeo.com/video/" + match.group(1);
            }
            return url;
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
        return url;
    }

}
