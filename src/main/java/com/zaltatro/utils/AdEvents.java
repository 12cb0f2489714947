/*
 * Reports ad events to remote servers from background threads. Each report method starts its own
 * thread, builds a JSON event string and passes it to VkStatsReporter.report. Some methods then
 * pick tracking-pixel URLs of one type out of the ad's statistics list with getUrlsByType and
 * fetch each with downloadPixel. Impressions are deduplicated in memory through sent_events, and
 * both impressions and loads are deduplicated through database records keyed by event kind (0 for
 * impression, 1 for load) and the two ad ids. Exceptions inside a thread are printed and passed to
 * Helper.reportError unless Helper.isNoiseException classifies them as noise.
 */
package com.zaltatro.utils;

import android.text.TextUtils;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.NewsItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Обмен событиями рекламы с сервером
 */
public abstract class AdEvents {

    /**
     * Holds the keys of impressions already scheduled in this process, in the form
     * "i<ads_id1>:<ads_id2>". Nothing in this class removes entries, so a key blocks further
     * impression reports for as long as the set keeps it.
     */
    public static final HashSet sent_events = new HashSet();

    /**
     * Имитирует загрузку пиксельного img
     */
    public static void downloadPixel(String url) {
        // Every failure is caught here and only printed, including a malformed URL, a network
        // error or an HTTP error status, so a pixel fetch never throws to the caller.
        try {
            URL u = new URL(url);
            // The connection comes from ProxyManager.getConnection rather than URL.openConnection.
            HttpURLConnection connection = ProxyManager.getConnection(u);
            try {
                UserAgent.set(connection);
                // Five-second connect and read timeouts limit how long one pixel can hold up the
                // reporting thread, which fetches its pixels one after another.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // getResponseCode sends the request. The body stream is opened and closed unread
                // because only the request itself matters. On an error status getInputStream
                // throws, and the outer catch handles it.
                connection.getResponseCode();
                InputStream stream = connection.getInputStream();
                stream.close();
            } finally {
                // Disconnecting in finally releases the connection even when opening the stream
                // fails.
                connection.disconnect();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Возвращает урлы для запросов по их типу
     */
    public static ArrayList getUrlsByType(List statistics, String eventType) {
        // Each statistics entry must be a String array holding a type at index 0 and a URL at
        // index 1. URLs whose type matches are returned in list order, and a null list gives an
        // empty result. For example, [["load","u1"],["impression","u2"]] with "impression" returns
        // ["u2"].
        ArrayList result = new ArrayList();
        if (statistics != null) {
            for (String[] item : (List<String[]>) statistics) {
                if (item[0].equals(eventType)) {
                    result.add(item[1]);
                }
            }
        }
        return result;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a"b\c becomes a\"b\\c. A null value is returned as null,
     * which String.format then writes as the text null.
     */
    public static String jsonEscape(String value) {
        if (value == null)
            return value;
        value = value.replace("\\", "\\\\");
        value = value.replace("\"", "\\\"");
        return value;
    }

    public static void reportAttachedLinkClick(final String post_ids, final String ad_data, final String track_code, final String link) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "attached_link_click";
                    // The action depends on substrings of the link. The check below runs second,
                    // so a link that matches both patterns is reported as open_layer. A null link
                    // throws here, and the catch reports it.
                    if (link.contains("vk.com/page"))
                        action = "open_wiki";

                    if (link.contains("vk.com/@"))
                        action = "open_layer";

                    // post_ids goes into the JSON as given, while ad_data, track_code and link
                    // pass through jsonEscape.
                    VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code), jsonEscape(link)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Sends one post_interaction event with the fixed action audio_start and fetches no pixels.
     * reportExpand, reportOpen, reportPhotoOpen, reportSignerClick and reportVideoStart follow the
     * same pattern, each with its own action.
     */
    public static void reportAudioStart(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"audio_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportExpand(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"expand\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportImpression(final String ad_data_impression, final List statistics, final String post_ids, final String track_code, final int ads_id1, final int ads_id2) {
        // For ads_id1 5 and ads_id2 7 the key is "i5:7". The check and the add run on the caller's
        // thread before any thread starts, so a repeated call for the same pair in this process
        // starts no thread.
        String unique_key = "i" + ads_id1 + ":" + ads_id2;
        if (sent_events.contains(unique_key))
            return;
        sent_events.add(unique_key);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The database record of kind 0 keeps the impression deduplicated across
                    // restarts. It is written before anything is sent, so if a later send fails
                    // the impression is not retried.
                    if (!KApplication.db.adEventExists(0, ads_id1, ads_id2)) {
                        KApplication.db.createAdEvent(0, ads_id1, ads_id2);

                        // The ad-event registration, the stats report and the pixel fetches all
                        // happen four seconds after the database record is created, on this
                        // background thread.
                        Thread.sleep(4000);

                        // The ad server receives a JSON array holding a single impression object.
                        String json = "[{\"event_type\":\"impression\",\"ad_data_impression\":\"" + jsonEscape(ad_data_impression) + "\"}]";
                        KApplication.session.api.registerAdEvents(json);

                        // post_ids and track_code are each sent wrapped in a one-element array.
                        String event = String.format("{\"e\":\"view_post\",\"post_ids\":[\"%s\"],\"track_code\":[\"%s\"]}", post_ids, jsonEscape(track_code));
                        VkStatsReporter.report(event);

                        // Impression pixels are fetched in sequence after both reports have been
                        // sent.
                        for (Object url : getUrlsByType(statistics, "impression"))
                            downloadPixel((String) url);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e, Api.getSteps());
                }
            }
        }.start();
    }

    /**
     * Отправляет все события о загрузке рекламы
     */
    public static void reportLoad(final ArrayList news) {
        // A single thread handles the whole list. Items with empty ad_data are skipped as non-ads,
        // and each ad pair already recorded with kind 1 is skipped too. Load pixel URLs are
        // collected from all new ads and fetched only after the loop ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList urls = new ArrayList();
                    for (Object o : news) {
                        NewsItem n = (NewsItem) o;
                        if (TextUtils.isEmpty(n.ad_data))
                            continue; // это не реклама

                        // The database read and write are each timed with nanoTime, and the start
                        // times are passed to Helper's duration reporters along with a label.
                        long time = System.nanoTime();
                        boolean adEventExists = KApplication.db.adEventExists(1, n.ads_id1, n.ads_id2);
                        Helper.reportDbReadDuration(time, "ae_adEventExists", null);
                        if (adEventExists) {
                            // Для этой рекламы не надо ничего слать
                            continue;
                        }
                        long time2 = System.nanoTime();
                        KApplication.db.createAdEvent(1, n.ads_id1, n.ads_id2);
                        Helper.reportDbWriteDuration(time2, "ae_createAdEvent", 0.15f);
                        urls.addAll(getUrlsByType(n.statistics, "load"));
                    }
                    // If an exception occurs inside the loop, none of the collected URLs are
                    // fetched, even though database records for the ads processed so far already
                    // exist.
                    for (Object name : urls)
                        downloadPixel((String) name);

                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportOpen(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Sends an open_group event, then fetches the ad's click_post_owner pixels.
     */
    public static void reportOwnerClick(final List statistics, final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                    VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_group\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                    for (Object url : getUrlsByType(statistics, "click_post_owner"))
                        downloadPixel((String) url);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportPhotoOpen(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_photo\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Uses the same link rules as reportAttachedLinkClick but defaults to link_click, and
     * afterwards fetches the click_post_link pixels.
     */
    public static void reportPostLinkClick(final List statistics, final String post_ids, final String ad_data, final String track_code, final String link) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "link_click";
                    if (link.contains("vk.com/page"))
                        action = "open_wiki";

                    if (link.contains("vk.com/@"))
                        action = "open_layer";

                    VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code), jsonEscape(link)));

                    for (Object url : getUrlsByType(statistics, "click_post_link")) {
                        downloadPixel((String) url);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportSignerClick(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_user\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Defaults to snippet_action under the same link rules and fetches no pixels.
     */
    public static void reportSnippetClick(final String post_ids, final String ad_data, final String track_code, final String link) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "snippet_action";
                    if (link.contains("vk.com/page"))
                        action = "open_wiki";

                    if (link.contains("vk.com/@"))
                        action = "open_layer";

                    VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}", post_ids, action, jsonEscape(ad_data), jsonEscape(track_code), jsonEscape(link)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

    public static void reportVideoStart(final String post_ids, final String ad_data, final String track_code) {
        new Thread() {
            @Override
            public void run() {
                try {
                	VkStatsReporter.report(String.format("{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"video_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}", post_ids, jsonEscape(ad_data), jsonEscape(track_code)));
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                }
            }
        }.start();
    }

}
