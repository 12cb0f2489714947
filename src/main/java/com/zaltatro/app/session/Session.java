/*
 * Wraps each remote API method of the app in a one-off Command whose run() calls the shared Api
 * instance and stores the answer in res, then hands that command to execute(). execute runs the
 * command on the caller's thread and routes the outcome. Success goes to reportSuccess. A
 * KException is sorted by error code into a timed retry, a captcha prompt (an in-app dialog or a
 * VKCaptcha page) that reruns the same command on a new thread, a notification, or reportError.
 * The Api is built from the Account's tokens in the constructor, and setAccessToken keeps the two
 * in step. Each command's recursion_count caps its reruns at ten, while invalid_token_counter is
 * shared by all commands of one session.
 */
package com.zaltatro.app.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessageThreadFragment;
import com.zaltatro.app.R;
import com.zaltatro.app.account.Account;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.GroupSettings;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.PhotoTag;
import com.zaltatro.app.notifications.DeactivatedNotification;
import com.zaltatro.app.notifications.LoginNotification;
import com.zaltatro.app.notifications.ValidationNotification;
import com.zaltatro.utils.TokenHider;
import com.vk.id.captcha.api.VKCaptcha;
import com.vk.id.captcha.api.data.VKCaptchaResult;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

/*
 * Represents current working session. Every API call is wrapped into a Command and executed
 * through execute(), which handles API errors, captcha and retries.
 */
public class Session {
    /**
     * Shared by all sessions in the process. It stays null until the first getNews run fills it
     * from Helper.getDeviceInfo, and is then reused for every later news request.
     */
    public static String device_info;
    /**
     * Counts KExceptions with code 4 or 5 across all commands of this session. Nothing in this
     * class resets it, so from the second such error on (value 2 and above) each further one also
     * shows the login notification.
     */
    public int invalid_token_counter = 0;
    /**
     * Kept so getMid, getAccount, getMessagesHistory and setAccessToken read or update the same
     * account the Api tokens were taken from.
     */
    public final Account account;
    /**
     * Single Api client used by every wrapper below. Its tokens come from the account at
     * construction and change here only through setAccessToken.
     */
    public final Api api;

    /**
     * Creates new session. Session will be used for further API calls.
     *
     * @param account account, associated with session
     */
    public Session(final Context c, final Account account) {
        this.account = account;
        // The Api receives the main access_token, access_token_likes and access_token_status from
        // the account. Changing a token later therefore needs setAccessToken rather than an edit
        // of the account alone.
        api = new Api(account.access_token, "YOUR_APP_ID", account.access_token_likes, account.access_token_status);
    }

    /**
     * Reads the default shared preference video_https, which counts as true when absent, and
     * inverts it. With no saved value this returns false; it returns true only once the preference
     * is stored as false.
     */
    public static boolean isVideoOverHttp() {
        return !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("video_https", true);
    }

    /**
     * Shows the in-app captcha dialog for a command whose error carried no redirect_uri, or fails
     * the command with captcha_failed when no live activity can host the dialog. A solved answer
     * is written into the command, and the whole command runs again through execute, so
     * recursion_count keeps counting across the captcha round.
     */
    public final void ShowDialogForCaptcha(final Command command, final String captcha_img, final String captcha_sid) {
        Reference activity = command.activity;
        // All three checks are needed: the reference may be null, its activity may already be
        // collected, or the activity may be finishing, and a dialog cannot be shown in any of
        // these cases.
        if (activity != null && activity.get() != null && !((Activity) command.activity.get()).isFinishing()) {
            CaptchaDialog.CaptchaCallback captchaCallback = new CaptchaDialog.CaptchaCallback() {
                @Override
                public void complete(String captcha_key) {
                    // captcha_sid is stored only once the user answers, so wrappers that forward
                    // captcha_key and captcha_sid send both values together on the rerun.
                    command.captcha_sid = captcha_sid;
                    command.captcha_key = captcha_key;
                    // The rerun starts on a fresh thread, so the blocking API call, and any later
                    // one-second retry sleep in execute, never run on the thread that delivered
                    // complete.
                    new Thread() {
                        @Override
                        public void run() {
                            Session.this.execute(command);
                        }
                    }.start();
                }

                @Override
                public void failedToDisplay() {
                    // If the dialog could not be shown, the command still ends with an error
                    // callback, using the localized captcha_failed text as the message.
                    Throwable e1 = new Exception((String) KApplication.current.getText(R.string.captcha_failed));
                    e1.printStackTrace();
                    command.reportError(e1);
                }
            };
            CaptchaDialog.display((Activity) command.activity.get(), captcha_img, captchaCallback);
            // Returning here means the fallback error below is reached only when no activity could
            // host the dialog.
            return;
        }
        // Fallback for a missing, collected or finishing activity. The command fails with
        // captcha_failed instead of waiting for an answer that could never arrive.
        Throwable e = new Exception((String) KApplication.current.getText(R.string.captcha_failed));
        e.printStackTrace();
        command.reportError(e);
    }

    /**
     * Every wrapper below follows one pattern. It builds an anonymous Command bound to the
     * callback and activity, lets run() call the matching Api method and store its answer in res,
     * and hands the command to execute, which calls run on the current thread and reports either
     * res or the error. This wrapper also forwards captcha_key and captcha_sid, which are filled
     * only after a captcha round, so a rerun carries the solved answer.
     */
    public void addAudio(Long aid, Long oid, Long gid, String access_key, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addAudio(aid, oid, gid, access_key, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * run declares JSONException because the Api call may fail while parsing. execute catches such
     * failures in its Throwable branch and passes them to reportError.
     */
    public void addAudioAlbum(String title, Long gid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.addAudioAlbum(title, gid);
            }
        });
    }

    /**
     * The collections of user ids and group ids go to the Api unchanged; this wrapper neither
     * checks them nor builds new ones.
     */
    public void addBan(Collection uids, Collection gids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addBan(uids, gids);
            }
        });
    }

    /**
     * Forwards the captcha pair, so if the server demands a captcha, the friend request is sent
     * again with the user's answer.
     */
    public void addFriend(Long uid, String text, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addFriend(uid, text, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * end_date, reason and comment are nullable and forwarded as given. comment_visible is a
     * primitive, so a value is always supplied.
     */
    public void addGroupBanUser(long group_id, long user_id, Long end_date, Integer reason, String comment,
            boolean comment_visible, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addGroupBanUser(group_id, user_id, end_date, reason, comment, comment_visible);
            }
        });
    }

    /**
     * Whatever Api.addGroupLink returns becomes res, and a KException from it goes through the
     * error-code dispatch in execute.
     */
    public void addGroupLink(long group_id, String link, String text, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addGroupLink(group_id, link, text);
            }
        });
    }

    /**
     * Convenience overload that leaves reaction_id null and delegates to the full addLike, so both
     * paths share one Command shape and one captcha handling.
     */
    public void addLike(Long owner_id, Long item_id, String type, String access_key, Callback callback, Activity activity) {
        addLike(owner_id, item_id, type, access_key, null, callback, activity);
    }

    /**
     * reaction_id may be null, as the shorter overload passes it. The captcha pair is forwarded so
     * a like blocked by a captcha can be retried with the answer.
     */
    public void addLike(Long owner_id, Long item_id, String type, String access_key, Integer reaction_id,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addLike(owner_id, item_id, type, access_key, reaction_id, captcha_key,
                        captcha_sid);
            }
        });
    }

    /**
     * price is a boxed Double and may be null. category_id and main_photo_id are primitives and
     * must be supplied.
     */
    public void addMarket(long owner_id, String name, String description, long category_id, long main_photo_id,
            Double price, ArrayList photo_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addMarket(owner_id, name, description, category_id, main_photo_id, price,
                        photo_ids);
            }
        });
    }

    /**
     * photo_id is a nullable Long, so callers can leave it out by passing null. The Api answer is
     * reported unchanged.
     */
    public void addMarketAlbum(long owner_id, String title, Long photo_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addMarketAlbum(owner_id, title, photo_id);
            }
        });
    }

    /**
     * album_ids is an untyped ArrayList forwarded as is; its element type is whatever
     * Api.addMarketToAlbum expects.
     */
    public void addMarketToAlbum(long owner_id, long item_id, ArrayList album_ids, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addMarketToAlbum(owner_id, item_id, album_ids);
            }
        });
    }

    /**
     * answer_ids and is_board are forwarded with the poll and owner ids. The captcha pair lets a
     * vote blocked by a captcha be repeated after solving.
     */
    public void addPollVote(long poll_id, ArrayList answer_ids, long owner_id, boolean is_board, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.addPollVote(poll_id, answer_ids, owner_id, is_board, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * uid is a primitive long, so a null id cannot reach this call. The Api result becomes res.
     */
    public void addToBlackList(long uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addToBlackList(uid);
            }
        });
    }

    /**
     * Both ids are primitives. A failure with a code such as 7 or 15 reaches the callback without
     * a Helper report, because those codes are in execute's quiet list.
     */
    public void addUserToChat(long chat_id, long uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addUserToChat(chat_id, uid);
            }
        });
    }

    /**
     * target_id is forwarded with vid and oid. captcha_key and captcha_sid are included for a
     * rerun after code 14.
     */
    public void addVideo(Long vid, Long oid, Long target_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.addVideo(vid, oid, target_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * privacy is passed as a string. A JSON failure inside the Api surfaces as reportError through
     * execute's Throwable catch.
     */
    public void addVideoAlbum(Long group_id, String title, String privacy, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.addVideoAlbum(group_id, title, privacy);
            }
        });
    }

    /**
     * Takes a single primitive group id; the Api answer is reported as res.
     */
    public void allowMessagesFromGroup(long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.allowMessagesFromGroup(group_id);
            }
        });
    }

    /**
     * Only post_id is sent to Api.archiveWallPost, with no owner id.
     */
    public void archiveWallPost(long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.archiveWallPost(post_id);
            }
        });
    }

    /**
     * access_key is forwarded with the playlist owner and id. Nothing here checks it, so a null
     * key is passed on as null.
     */
    public void audioFollowPlaylist(long playlist_owner_id, long playlist_id, String access_key, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.audioFollowPlaylist(playlist_owner_id, playlist_id, access_key);
            }
        });
    }

    /**
     * before, after and album_id are nullable, so callers can set only the ones they need and
     * leave the rest null.
     */
    public void audioReorder(long audio_id, long owner_id, Long before, Long after, Long album_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.audioReorder(audio_id, owner_id, before, after, album_id);
            }
        });
    }

    /**
     * run() calls the Api but does not assign res. The success callback therefore gets no result
     * from this call and only signals that no exception was thrown.
     */
    public void audioSetBroadcast(String audio, String target_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.audioSetBroadcast(audio, target_ids);
            }
        });
    }

    /**
     * restore_sid and change_password_hash are forwarded with both passwords. The captcha pair
     * lets execute rerun the change after the user solves a captcha.
     */
    public void changePassword(String new_password, String old_password, String restore_sid,
            String change_password_hash, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.changePassword(new_password, old_password, restore_sid, change_password_hash,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * uids is the caller's list of members. An empty or null list is passed on, since this wrapper
     * adds no check.
     */
    public void chatCreate(ArrayList uids, String title, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.chatCreate(uids, title);
            }
        });
    }

    /**
     * Only the title is sent. chat_id is a primitive, so the target chat must be known.
     */
    public void chatEdit(long chat_id, String title, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.chatEdit(chat_id, title);
            }
        });
    }

    /**
     * Both ids are required primitives. The result and any error pass through execute, as for
     * every other wrapper.
     */
    public void closeTopic(long group_id, long topic_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.closeTopic(group_id, topic_id);
            }
        });
    }

    /**
     * owner_id may be null, while photo_id and tag_id are required primitives.
     */
    public void confirmPhotoTag(Long owner_id, long photo_id, long tag_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.confirmPhotoTag(owner_id, photo_id, tag_id);
            }
        });
    }

    /**
     * Forwards title, gid, both privacy strings and description. Errors while reading the answer
     * are reported by execute's Throwable branch.
     */
    public void createAlbum(String title, Long gid, String privacy, String comment_privacy, String description,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createAlbum(title, gid, privacy, comment_privacy, description);
            }
        });
    }

    /**
     * subtype is a nullable Integer. type and subtype are forwarded as given, together with the
     * captcha pair for a rerun after code 14.
     */
    public void createGroup(String title, String description, String type, Integer subtype, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createGroup(title, description, type, subtype, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * from_group is a plain boolean, so it is always supplied. The captcha pair is passed so the
     * new topic can be retried after a captcha.
     */
    public void createGroupTopic(long gid, String title, String text, boolean from_group, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createGroupTopic(gid, title, text, from_group, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * sticker_id may be null. Text and attachments are both forwarded unchecked, so an empty
     * comment is left for the Api to accept or refuse.
     */
    public void createGroupTopicComment(long gid, long tid, String text, ArrayList attachments, boolean from_group,
            Integer sticker_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createGroupTopicComment(gid, tid, text, attachments, from_group, sticker_id,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * reply_to_cid and sticker_id are nullable. A captcha answer from a rerun is included through
     * captcha_key and captcha_sid.
     */
    public void createMarketComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList attachments,
            boolean from_group, Integer sticker_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createMarketComment(owner_id, post_id, text, reply_to_cid, attachments,
                        from_group, sticker_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Only title and text are sent. Parse failures in the answer surface through execute's
     * Throwable branch.
     */
    public void createNote(String title, String text, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createNote(title, text);
            }
        });
    }

    /**
     * The message goes out with the note id and owner id. The captcha pair allows a rerun once a
     * captcha is solved.
     */
    public void createNoteComment(Long nid, Long owner_id, String message, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createNoteComment(nid, owner_id, message, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Same argument shape as the other comment creators: an optional reply id and sticker, a
     * from_group flag and the captcha pair.
     */
    public void createPhotoComment(Long pid, Long owner_id, String message, Long reply_to_cid, ArrayList attachments,
            boolean from_group, Integer sticker_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createPhotoComment(pid, owner_id, message, reply_to_cid, attachments, from_group,
                        sticker_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * end_date and owner_id may be null. answers is the caller's list of answer entries, forwarded
     * unchanged.
     */
    public void createPoll(String question, boolean is_anonymous, boolean is_multiple, Long end_date, Long owner_id,
            ArrayList answers, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createPoll(question, is_anonymous, is_multiple, end_date, owner_id, answers);
            }
        });
    }

    /**
     * reply_to_comment is nullable. The captcha pair is forwarded, as in the photo and market
     * comment wrappers.
     */
    public void createVideoComment(Long video_id, Long owner_id, String message, Long reply_to_comment,
            ArrayList attachments, boolean from_group, Integer sticker_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.createVideoComment(video_id, owner_id, message, reply_to_comment, attachments,
                        from_group, sticker_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Unlike the other comment creators, from_group here is a nullable Long rather than a boolean,
     * and it is passed that way to Api.createWallComment.
     */
    public void createWallComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList attachments,
            Long from_group, Integer sticker_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createWallComment(owner_id, post_id, text, reply_to_cid, attachments, from_group,
                        sticker_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * The largest write wrapper: thirteen caller values plus the captcha pair go straight to
     * Api.createWallPost. publish_date may be null, while post_id is a primitive and must be
     * supplied.
     */
    public void createWallPost(long owner_id, String text, ArrayList attachments, String export, boolean only_friends,
            boolean from_group, boolean signed, String lat, String lon, Long publish_date, long post_id,
            String copyright, String link_photo_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.createWallPost(owner_id, text, attachments, export, only_friends, from_group,
                        signed, lat, lon, publish_date, post_id, copyright, link_photo_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * aid and gid are both nullable and forwarded as is.
     */
    public void deleteAlbum(Long aid, Long gid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteAlbum(aid, gid);
            }
        });
    }

    /**
     * album_id and owner_id are both required primitives.
     */
    public void deleteAudioAlbum(long album_id, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteAudioAlbum(album_id, owner_id);
            }
        });
    }

    /**
     * audios is the caller's list for one owner_id, and the whole list goes out in a single Api
     * call.
     */
    public void deleteAudios(ArrayList audios, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteAudios(audios, owner_id);
            }
        });
    }

    /**
     * Counterpart of addBan, taking the same two collections. The Api result becomes res.
     */
    public void deleteBan(Collection uids, Collection gids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteBan(uids, gids);
            }
        });
    }

    /**
     * Only chat_id is needed. run declares JSONException, so a malformed reply reaches
     * reportError.
     */
    public void deleteChatPhoto(long chat_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.deleteChatPhoto(chat_id);
            }
        });
    }

    /**
     * users and chats are separate lists, passed together in one call.
     */
    public void deleteDialogs(ArrayList users, ArrayList chats, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteDialogs(users, chats);
            }
        });
    }

    /**
     * doc_id and owner_id are nullable Longs, forwarded as given.
     */
    public void deleteDoc(Long doc_id, Long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteDoc(doc_id, owner_id);
            }
        });
    }

    /**
     * uid may be null; nothing here checks it before the Api call.
     */
    public void deleteFriend(Long uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteFriend(uid);
            }
        });
    }

    /**
     * Counterpart of addToBlackList, taking the same primitive uid.
     */
    public void deleteFromBlackList(long uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteFromBlackList(uid);
            }
        });
    }

    /**
     * Counterpart of addGroupBanUser; only the group id and user id are needed.
     */
    public void deleteGroupBanUser(long group_id, long user_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteGroupBanUser(group_id, user_id);
            }
        });
    }

    /**
     * link_id and group_id are both primitives and must be supplied.
     */
    public void deleteGroupLink(long group_id, long link_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteGroupLink(group_id, link_id);
            }
        });
    }

    /**
     * gid and tid are both required. The Api result is returned as res.
     */
    public void deleteGroupTopic(long gid, long tid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteGroupTopic(gid, tid);
            }
        });
    }

    /**
     * Takes the group, topic and comment ids, all of them primitives.
     */
    public void deleteGroupTopicComment(long gid, long tid, long cid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteGroupTopicComment(gid, tid, cid);
            }
        });
    }

    /**
     * All entries of the groups list are handled in one Api call.
     */
    public void deleteGroups(ArrayList groups, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteGroups(groups);
            }
        });
    }

    /**
     * count and filter are forwarded with owner_id; count is a primitive int and cannot be null.
     */
    public void deleteLastWallPosts(long owner_id, int count, String filter, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteLastWallPosts(owner_id, count, filter);
            }
        });
    }

    /**
     * The argument order differs from addLike: type comes before item_id here. The captcha pair is
     * forwarded for a rerun.
     */
    public void deleteLike(Long owner_id, String type, Long item_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteLike(owner_id, type, item_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * owner_id and item_id are both primitives.
     */
    public void deleteMarket(long owner_id, long item_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteMarket(owner_id, item_id);
            }
        });
    }

    /**
     * album_id and owner_id must both be supplied.
     */
    public void deleteMarketAlbum(long owner_id, long album_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteMarketAlbum(owner_id, album_id);
            }
        });
    }

    /**
     * wallOwnerId may be null, while comment_id is required.
     */
    public void deleteMarketComment(Long wallOwnerId, long comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteMarketComment(wallOwnerId, comment_id);
            }
        });
    }

    /**
     * delete_for_all is a nullable Integer rather than a boolean, and report_spam is a plain
     * boolean. Both go to the Api unchanged.
     */
    public void deleteMessage(ArrayList message_ids, Integer delete_for_all, boolean report_spam, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteMessage(message_ids, delete_for_all, report_spam);
            }
        });
    }

    /**
     * uid and chat_id are both nullable, so callers can leave either one null.
     */
    public void deleteMessageThread(Long uid, Long chat_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteMessageThread(uid, chat_id);
            }
        });
    }

    /**
     * nid may be null. The result is passed to reportSuccess.
     */
    public void deleteNote(Long nid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteNote(nid);
            }
        });
    }

    /**
     * noteOwnerId is nullable and comment_id is required.
     */
    public void deleteNoteComment(Long noteOwnerId, long comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteNoteComment(noteOwnerId, comment_id);
            }
        });
    }

    /**
     * Both ids are nullable Longs, forwarded without checks.
     */
    public void deletePhoto(Long owner_id, Long photo_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deletePhoto(owner_id, photo_id);
            }
        });
    }

    /**
     * photo_id and comment_id are primitives, while photoOwnerId may be null.
     */
    public void deletePhotoComment(long photo_id, Long photoOwnerId, long comment_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deletePhotoComment(photo_id, photoOwnerId, comment_id);
            }
        });
    }

    /**
     * Sends all entries of photos in a single Api call.
     */
    public void deletePhotos(ArrayList photos, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deletePhotos(photos);
            }
        });
    }

    /**
     * Takes a single answer_id, unlike addPollVote, which takes a list. is_board is forwarded as
     * well.
     */
    public void deletePollVote(long poll_id, long answer_id, long owner_id, boolean is_board, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.deletePollVote(poll_id, answer_id, owner_id, is_board);
            }
        });
    }

    /**
     * owner_id and spammer_id are both required.
     */
    public void deleteRecentTopicComments(long owner_id, long spammer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteRecentTopicComments(owner_id, spammer_id);
            }
        });
    }

    /**
     * Wall counterpart of deleteRecentTopicComments, with the same two ids.
     */
    public void deleteRecentWallComments(long owner_id, long spammer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteRecentWallComments(owner_id, spammer_id);
            }
        });
    }

    /**
     * owner_id and story_id are required primitives.
     */
    public void deleteStory(long owner_id, long story_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteStory(owner_id, story_id);
            }
        });
    }

    /**
     * target_id is a primitive here, while vid and oid may be null.
     */
    public void deleteVideo(Long vid, Long oid, long target_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteVideo(vid, oid, target_id);
            }
        });
    }

    /**
     * group_id may be null; album_id is required.
     */
    public void deleteVideoAlbum(long album_id, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteVideoAlbum(album_id, group_id);
            }
        });
    }

    /**
     * videoOwnerId is nullable and comment_id is required, matching the other comment deleters.
     */
    public void deleteVideoComment(Long videoOwnerId, long comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteVideoComment(videoOwnerId, comment_id);
            }
        });
    }

    /**
     * Same shape as deleteVideoComment, sent to Api.deleteWallComment.
     */
    public void deleteWallComment(Long wallOwnerId, long comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.deleteWallComment(wallOwnerId, comment_id);
            }
        });
    }

    /**
     * Counterpart of allowMessagesFromGroup, taking the same single group id.
     */
    public void denyMessagesFromGroup(long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.denyMessagesFromGroup(group_id);
            }
        });
    }

    /**
     * access_key and the captcha pair are forwarded. A code 14 reply leads to a captcha prompt and
     * then a rerun of this same command.
     */
    public void docsAdd(long owner_id, long document_id, String access_key, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.docsAdd(owner_id, document_id, access_key, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * type is forwarded alone. The Api answer becomes res, and a parse failure becomes
     * reportError.
     */
    public void docsGetMessageUploadServer(String type, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.docsGetMessageUploadServer(type);
            }
        });
    }

    /**
     * group_id may be null; type is forwarded with it.
     */
    public void docsGetUploadServer(Long group_id, String type, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.docsGetUploadServer(group_id, type);
            }
        });
    }

    /**
     * oid may be null. title, privacy, comment_privacy and description are forwarded as strings,
     * whether or not they are null.
     */
    public void editAlbum(long aid, Long oid, String title, String privacy, String comment_privacy, String description,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editAlbum(aid, oid, title, privacy, comment_privacy, description);
            }
        });
    }

    /**
     * genre_id and no_search are nullable Integers. The captcha pair is included for reruns.
     */
    public void editAudio(long owner_id, long audio_id, String artist, String title, String text, Integer genre_id,
            Integer no_search, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editAudio(owner_id, audio_id, artist, title, text, genre_id, no_search,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * title comes first, before album_id and owner_id, and the Api call keeps that order.
     */
    public void editAudioAlbum(String title, long album_id, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editAudioAlbum(title, album_id, owner_id);
            }
        });
    }

    /**
     * title and tags are plain strings, passed with the two primitive ids.
     */
    public void editDoc(long owner_id, long doc_id, String title, String tags, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editDoc(owner_id, doc_id, title, tags);
            }
        });
    }

    /**
     * Only the text is sent for the link. group_id and link_id are required.
     */
    public void editGroupLink(long group_id, long link_id, String text, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editGroupLink(group_id, link_id, text);
            }
        });
    }

    /**
     * The caller's GroupSettings object is passed as is. The captcha pair goes along for a rerun
     * after code 14.
     */
    public void editGroupSettings(long group_id, GroupSettings gs, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editGroupSettings(group_id, gs, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * The comment id comes first, then the group and topic ids. The captcha pair is forwarded.
     */
    public void editGroupTopicComment(long cid, long gid, long tid, String text, ArrayList attachments,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editGroupTopicComment(cid, gid, tid, text, attachments, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * main_photo_id and price are nullable here, unlike addMarket, where main_photo_id is a
     * primitive.
     */
    public void editMarket(long owner_id, long item_id, String name, String description, long category_id,
            Long main_photo_id, Double price, ArrayList photo_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editMarket(owner_id, item_id, name, description, category_id, main_photo_id,
                        price, photo_ids);
            }
        });
    }

    /**
     * photo_id may be null, while owner_id and album_id are required.
     */
    public void editMarketAlbum(long owner_id, long album_id, String title, Long photo_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editMarketAlbum(owner_id, album_id, title, photo_id);
            }
        });
    }

    /**
     * Sends cid and text with optional attachments, plus the captcha pair.
     */
    public void editMarketComment(long cid, Long owner_id, String text, ArrayList attachments, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editMarketComment(cid, owner_id, text, attachments, captcha_key, captcha_sid);
            }
        });
    }

    public void editMessage(long message_id, String text, long peer_id, ArrayList attachments, Callback callback,
            Activity activity) {
        // The command is built first instead of going straight to execute, so that show_captcha
        // can be switched off before the first run.
        Command command = new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editMessage(message_id, text, peer_id, attachments, captcha_key, captcha_sid);
            }
        };
        // With show_captcha false, a code 14 reply goes to reportError at once, with no dialog or
        // page, even though the captcha pair is still forwarded.
        command.show_captcha = false;
        execute(command);
    }

    /**
     * Same shape as the other comment editors, but without attachments.
     */
    public void editNoteComment(long cid, Long owner_id, String message, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editNoteComment(cid, owner_id, message, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * The comment id and photo id both come before owner_id. attachments is forwarded as given.
     */
    public void editPhotoComment(long cid, long pid, Long owner_id, String message, ArrayList attachments,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editPhotoComment(cid, pid, owner_id, message, attachments, captcha_key,
                        captcha_sid);
            }
        });
    }

    /**
     * Three separate lists let callers add, edit and remove answers in one call. None of them is
     * checked here.
     */
    public void editPoll(long poll_id, long owner_id, String question, Long end_date, ArrayList add_answers,
            ArrayList edit_answers, ArrayList delete_answers, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editPoll(poll_id, owner_id, question, end_date, add_answers, edit_answers,
                        delete_answers);
            }
        });
    }

    /**
     * Only the title is forwarded, along with the group and topic ids.
     */
    public void editTopic(long group_id, long topic_id, String title, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editTopic(group_id, topic_id, title);
            }
        });
    }

    /**
     * repeat is a nullable Integer. Both privacy strings are forwarded along with the captcha
     * pair.
     */
    public void editVideo(long video_id, Long owner_id, String name, String desc, String privacy_view,
            String privacy_comment, Integer repeat, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editVideo(video_id, owner_id, name, desc, privacy_view, privacy_comment, repeat,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * group_id may be null; title and privacy are forwarded.
     */
    public void editVideoAlbum(long album_id, Long group_id, String title, String privacy, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editVideoAlbum(album_id, group_id, title, privacy);
            }
        });
    }

    /**
     * Follows the same pattern as editWallComment, with the captcha pair for reruns.
     */
    public void editVideoComment(long cid, Long owner_id, String message, ArrayList attachments, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editVideoComment(cid, owner_id, message, attachments, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * cid is required and owner_id may be null. The captcha pair is forwarded.
     */
    public void editWallComment(long cid, Long owner_id, String text, ArrayList attachments, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editWallComment(cid, owner_id, text, attachments, captcha_key, captcha_sid);
            }
        });
    }

    public void editWallPost(long owner_id, long post_id, String text, ArrayList attachments, String lat, String lon,
            long place_id, Long publish_date, boolean signed, String copyright, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.editWallPost(owner_id, post_id, text, attachments, lat, lon, place_id,
                        publish_date, signed, copyright, captcha_key, captcha_sid);
            }
        });
    }

    /*
     * Runs the command and dispatches API errors: invalid token, rate limit retry, captcha,
     * validation and reporting of unexpected error codes.
     */
    public final void execute(Command command) {
        try {
            // The count rises before every run, including reruns from the rate-limit wait, the
            // captcha paths and code 25. The first attempt therefore sees 1, and the limit check
            // below sees the total number of runs.
            command.recursion_count++;
            // run() stores its answer in command.res. Control falls through to reportSuccess at
            // the end only when run returns normally.
            command.run();
        } catch (KException e) {
            e.printStackTrace();
            int recursion_count = command.recursion_count;
            // Limit of ten runs. For example, when a command fails with code 6 on every attempt,
            // the tenth failure finds recursion_count at 10 and ends here, which stops the retry
            // loop.
            if (recursion_count >= 10) {
                // The limit is reported to Helper before the command's callback hears of it.
                Helper.reportError(e, "Session recursion limit reached");
                command.reportError(e);
                return;
            }
            int error_code = e.error_code;
            // Codes 4 and 5 skip this whole block and go to the counter branch at the end; every
            // other code is sorted below.
            if (error_code != 4 && error_code != 5) {
                if (error_code == 6) {
                    // too many requests per second: wait and retry
                    Helper.reportError(e,
                            "cl=" + Helper.isFinishActivitiesOptionEnabled(KApplication.current) + ", " + Api.getSteps()
                            + "inst=" + MessageThreadFragment.isInstantRead());
                    // The wait blocks the calling thread for one second. An interrupt only cuts it
                    // short, and the retry still follows.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Recursive rerun of the same command. recursion_count rises each time, so the
                    // limit above bounds these retries.
                    execute(command);
                } else if (error_code == 14) {
                    // Commands built with show_captcha false, such as the one in editMessage, take
                    // the else branch and fail straight away.
                    if (command.show_captcha) {
                        // TextUtils.isEmpty is true for null and for an empty string. In that case
                        // the captcha image and sid from the error feed the in-app dialog;
                        // otherwise VKCaptcha opens redirect_uri.
                        if (TextUtils.isEmpty(e.redirect_uri)) {
                            ShowDialogForCaptcha(command, e.captcha_img, e.captcha_sid);
                        } else {
                            // The result lambda runs only after the captcha flow finishes, and
                            // execute has returned by then, so the command's callback hears
                            // nothing until this lambda reports.
                            VKCaptcha.INSTANCE.openCaptcha("https://app.example", e.redirect_uri, result -> {
                                if (result instanceof VKCaptchaResult.Success) {
                                    // Only captcha_key is set, to the token from the result;
                                    // captcha_sid keeps whatever value the command already held.
                                    command.captcha_key = ((VKCaptchaResult.Success) result).getToken();
                                    // The rerun gets its own thread, so the blocking API call does
                                    // not run on the thread that delivered the captcha result.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Session.this.execute(command);
                                        }
                                    }.start();
                                }
                                // An Error result ends the command with the localized
                                // captcha_failed message.
                                if (result instanceof VKCaptchaResult.Error) {
                                    Throwable e2 = new Exception((String) KApplication.current.getText(R.string.captcha_failed));
                                    e2.printStackTrace();
                                    command.reportError(e2);
                                }
                            });
                        }
                    } else {
                        // Without captcha support, the original KException goes to the callback.
                        command.reportError(e);
                    }
                } else {
                    // After reportError, the validation notification is shown with the error's
                    // redirect_uri, and the command is not run again.
                    if (error_code == 17) {
                        command.reportError(e);
                        ValidationNotification.display(e.redirect_uri);
                        return;
                    }
                    if (error_code == 25) {
                        // The return value of validateToken is ignored. Whether a rerun happens
                        // depends only on the attempt number checked next.
                        validateToken(command.activity, recursion_count);
                        // Example: a first run that fails with 25 has recursion_count 1 and is
                        // retried once. If the retry also fails with 25, the count is 2 and the
                        // error is reported.
                        if (command.recursion_count == 1) {
                            execute(command);
                        } else {
                            command.reportError(e);
                        }
                    } else {
                        // Codes in this set reach the callback without a Helper report; every
                        // other code is also reported to Helper, with its code and request URL.
                        if (error_code != 7 && error_code != 170 && error_code != 200 && error_code != 212
                                && error_code != 210 && error_code != 180 && error_code != 15 && error_code != 30
                                && error_code != 214 && error_code != 260 && error_code != 9 && error_code != 201
                                && error_code != 213 && error_code != 902 && error_code != 3610 && error_code != 900) {
                            // TokenHider masks the access token in the request URL before the URL
                            // goes into the report text.
                            Helper.reportError(e, "code=" + e.error_code + " url=" + TokenHider.hideAccessToken(e.url));
                        }
                        command.reportError(e);
                    }
                }
            } else {
                // Counted before the checks below, so the second code 4 or 5 error in the session
                // is the first one to show the login notification.
                invalid_token_counter++;
                command.reportError(e);
                // Only code 5 is left out of Helper reports; code 4 is reported.
                if (e.error_code != 5) {
                    Helper.reportError(e, "code=" + e.error_code + " url=" + TokenHider.hideAccessToken(e.url));
                }
                if (invalid_token_counter > 1) {
                    LoginNotification.display(KApplication.current);
                }
                // Checked on every code 4 or 5 error, independent of the counter. The message is
                // tested for null first.
                if (e.getMessage() != null && e.getMessage().contains("user is deactivated")) {
                    DeactivatedNotification.display(KApplication.current);
                }
            }
            // Returning here skips reportSuccess below for every KException.
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any other failure, including JSONException from run and runtime errors, goes to the
            // callback first, and then to Helper unless isNoiseException filters it out.
            command.reportError(e);
            if (!Helper.isNoiseException(e)) {
                Helper.reportError(e);
            }
            // After an OutOfMemoryError, the image loader's memory cache is cleared to free heap
            // for later work.
            if (e instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
            return;
        }
        // Reached only when run returned normally. For wrappers whose run never assigns res, the
        // callback receives res as the Command left it.
        command.reportSuccess(command.res);
    }

    /**
     * link is forwarded as a string, and the Api answer becomes res.
     */
    public void faveAddLink(String link, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveAddLink(link);
            }
        });
    }

    /**
     * user_id and group_id are both nullable, so either may be left null.
     */
    public void faveAddPage(Long user_id, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveAddPage(user_id, group_id);
            }
        });
    }

    /**
     * post_id may be null; wallOwnerId is a required primitive.
     */
    public void faveAddPost(Long post_id, long wallOwnerId, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveAddPost(post_id, wallOwnerId);
            }
        });
    }

    /**
     * access_key goes along with the video ids and is not checked here.
     */
    public void faveAddVideo(long video_id, long video_owner_id, String access_key, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveAddVideo(video_id, video_owner_id, access_key);
            }
        });
    }

    /**
     * link_id is a string, unlike the numeric ids the other fave removers take.
     */
    public void faveRemoveLink(String link_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveRemoveLink(link_id);
            }
        });
    }

    /**
     * Mirrors faveAddPage, with the same two nullable ids.
     */
    public void faveRemovePage(Long user_id, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveRemovePage(user_id, group_id);
            }
        });
    }

    /**
     * Mirrors faveAddPost, with the same argument order.
     */
    public void faveRemovePost(Long post_id, long wallOwnerId, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveRemovePost(post_id, wallOwnerId);
            }
        });
    }

    /**
     * Takes the same ids as faveAddVideo, without the access_key.
     */
    public void faveRemoveVideo(long video_id, long video_owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.faveRemoveVideo(video_id, video_owner_id);
            }
        });
    }

    /**
     * Both ids are required; the Api result becomes res.
     */
    public void fixTopic(long group_id, long topic_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.fixTopic(group_id, topic_id);
            }
        });
    }

    /**
     * list_ids is the whole collection of list ids for user_id, sent in one call.
     */
    public void friendsEdit(long user_id, Collection list_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.friendsEdit(user_id, list_ids);
            }
        });
    }

    /**
     * user_id may be null. return_system is a plain boolean, forwarded as is.
     */
    public void friendsLists(Long user_id, boolean return_system, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.friendsLists(user_id, return_system);
            }
        });
    }

    public Account getAccount() {
        // Returns the same Account instance the session was built with, not a copy.
        return account;
    }

    /**
     * offset and count are nullable Integers, so paging can be left unset by passing null.
     */
    public void getAlbumComments(Long album_id, Long owner_id, Integer offset, Integer count, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAlbumComments(album_id, owner_id, offset, count);
            }
        });
    }

    /**
     * aids, need_system, need_covers and photo_sizes are all optional and forwarded unchanged.
     */
    public void getAlbums(Long oid, Collection aids, Integer need_system, Integer need_covers, Integer photo_sizes,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAlbums(oid, aids, need_system, need_covers, photo_sizes);
            }
        });
    }

    /**
     * target_id is required, while vid and oid may be null.
     */
    public void getAlbumsByVideo(long target_id, Long vid, Long oid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAlbumsByVideo(target_id, vid, oid);
            }
        });
    }

    /**
     * extended is a plain boolean; the paging values may be null.
     */
    public void getAllPhotos(Long owner_id, Integer offset, Integer count, boolean extended, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAllPhotos(owner_id, offset, count, extended);
            }
        });
    }

    /**
     * count comes before offset here, and the Api call keeps that order.
     */
    public void getArticles(long owner_id, int count, int offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getArticles(owner_id, count, offset);
            }
        });
    }

    /**
     * Forwards several optional filters plus access_key and the captcha pair. count and offset are
     * required ints.
     */
    public void getAudio(Long uid, Long gid, Long album_id, ArrayList aids, int count, int offset, String access_key,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudio(uid, gid, album_id, aids, count, offset, access_key, captcha_key,
                        captcha_sid);
            }
        });
    }

    /**
     * owner_id, offset and count may all be null.
     */
    public void getAudioAlbums(Long owner_id, Integer offset, Integer count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudioAlbums(owner_id, offset, count);
            }
        });
    }

    /**
     * audios is a single string of ids. The captcha pair is forwarded for reruns.
     */
    public void getAudioById(String audios, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudioById(audios, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * genre_id may be null; count and offset are required.
     */
    public void getAudioPopular(Integer genre_id, int count, int offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudioPopular(genre_id, count, offset);
            }
        });
    }

    /**
     * target_audio is a string id, and count comes before offset.
     */
    public void getAudioRecommendations(String target_audio, int count, int offset, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudioRecommendations(target_audio, count, offset);
            }
        });
    }

    /**
     * Takes no arguments; the Api answer becomes res.
     */
    public void getAudioUploadServer(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getAudioUploadServer();
            }
        });
    }

    /**
     * is_extended and fields are forwarded together.
     */
    public void getBanned(boolean is_extended, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getBanned(is_extended, fields);
            }
        });
    }

    /**
     * offset and count are nullable Longs.
     */
    public void getBlackList(Long offset, Long count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getBlackList(offset, count);
            }
        });
    }

    /**
     * peer_id is required. The captcha pair is forwarded.
     */
    public void getBotButtons(long peer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getBotButtons(peer_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * chat_id is required, while fields may be null.
     */
    public void getChat(long chat_id, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getChat(chat_id, fields);
            }
        });
    }

    /**
     * Same arguments as getChat, sent to a different Api method.
     */
    public void getChatUsers(long chat_id, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getChatUsers(chat_id, fields);
            }
        });
    }

    /**
     * cids is a list of ids resolved in one call.
     */
    public void getCities(ArrayList cids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getCities(cids);
            }
        });
    }

    /**
     * country is a primitive int, while q may be null.
     */
    public void getCitiesByCountry(int country, String q, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getCitiesByCountry(country, q);
            }
        });
    }

    /**
     * Sends a single peer_id plus the captcha pair.
     */
    public void getConversationsById(long peer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getConversationsById(peer_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Takes no parameters apart from the captcha pair, which lets this read be retried after a
     * captcha.
     */
    public void getCounters(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getCounters(captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Same list shape as getCities.
     */
    public void getCountries(ArrayList cids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getCountries(cids);
            }
        });
    }

    /**
     * need_full may be null; code is forwarded as given.
     */
    public void getCountriesByCode(Integer need_full, String code, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getCountriesByCode(need_full, code);
            }
        });
    }

    /**
     * The argument order is count then offset, and the Api call keeps it.
     */
    public void getDocs(Long owner_id, Long count, Long offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getDocs(owner_id, count, offset);
            }
        });
    }

    /**
     * docs is a single string of ids.
     */
    public void getDocsById(String docs, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getDocsById(docs);
            }
        });
    }

    /**
     * fields may be null, and count and offset are optional.
     */
    public void getFaveGroups(String fields, Integer count, Integer offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveGroups(fields, count, offset);
            }
        });
    }

    /**
     * count and offset may be null.
     */
    public void getFaveLinks(Integer count, Integer offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveLinks(count, offset);
            }
        });
    }

    /**
     * next_from is forwarded alongside count and offset.
     */
    public void getFavePhotos(Integer count, Integer offset, String next_from, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFavePhotos(count, offset, next_from);
            }
        });
    }

    /**
     * Takes a from string instead of a numeric offset.
     */
    public void getFavePosts(Integer count, String from, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFavePosts(count, from);
            }
        });
    }

    /**
     * tag_id may be null, and count and offset are optional.
     */
    public void getFavePostsNew(Integer count, Integer offset, Integer tag_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFavePostsNew(count, offset, tag_id);
            }
        });
    }

    /**
     * Takes no arguments. run declares JSONException for parse failures.
     */
    public void getFaveTags(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveTags();
            }
        });
    }

    /**
     * Same shape as getFaveGroups.
     */
    public void getFaveUsers(String fields, Integer count, Integer offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveUsers(fields, count, offset);
            }
        });
    }

    /**
     * Same shape as getFavePosts, including the from string.
     */
    public void getFaveVideos(Integer count, String from, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveVideos(count, from);
            }
        });
    }

    /**
     * Same shape as getFavePostsNew, but without tag_id.
     */
    public void getFaveVideosNew(Integer count, Integer offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFaveVideosNew(count, offset);
            }
        });
    }

    /**
     * uid may be null. offset and count are required ints and come before fields.
     */
    public void getFollowers(Long uid, int offset, int count, String fields, String name_case, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFollowers(uid, offset, count, fields, name_case);
            }
        });
    }

    /**
     * Calls the same Api method as getFriendsByLid, with list_id fixed to null.
     */
    public void getFriends(Long user_id, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFriends(user_id, fields, null, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * list_id may be null, in which case the call matches getFriends.
     */
    public void getFriendsByLid(Long user_id, String fields, Integer list_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getFriends(user_id, fields, list_id, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * offset comes before count here.
     */
    public void getGifts(Long user_id, Long offset, Long count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGifts(user_id, offset, count);
            }
        });
    }

    /**
     * user_id may be null; group_id is required.
     */
    public void getGroupBannedUsers(long group_id, Long offset, Long count, Long user_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupBannedUsers(group_id, offset, count, user_id);
            }
        });
    }

    /**
     * Only group_id is needed.
     */
    public void getGroupSettings(long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupSettings(group_id);
            }
        });
    }

    /**
     * start_comment_id may be null; all other paging values are primitives.
     */
    public void getGroupTopicComments(long gid, long tid, int photo_sizes, int extended, int count, int offset,
            boolean reverse_order, Long start_comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupTopicComments(gid, tid, photo_sizes, extended, count, offset,
                        reverse_order, start_comment_id);
            }
        });
    }

    /**
     * order may be null; extended, count and offset are ints.
     */
    public void getGroupTopics(long gid, Integer order, int extended, int count, int offset, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupTopics(gid, order, extended, count, offset);
            }
        });
    }

    /**
     * Passes null as the middle Api argument, so only uids and fields reach the call from this
     * wrapper.
     */
    public void getGroups(ArrayList uids, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroups(uids, null, fields);
            }
        });
    }

    /**
     * offset and count are nullable paging values.
     */
    public void getGroupsInvites(Long offset, Long count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupsInvites(offset, count);
            }
        });
    }

    /**
     * sort, filter and fields may all be null.
     */
    public void getGroupsMembers(long group_id, Integer count, Integer offset, String sort, String filter,
            String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getGroupsMembers(group_id, count, offset, sort, filter, fields);
            }
        });
    }

    /**
     * Returns the Firebase messaging token, or null when Google Play services are not ready or any
     * step throws. Tasks.await blocks until the token task finishes and throws if called on the
     * main thread, so this method needs a worker thread; that throw lands in the catch and also
     * yields null.
     */
    public String getInstanceIdToken(WeakReference reference, boolean show_dialog) {
        try {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            int googlePlayServicesAvailable = instance.isGooglePlayServicesAvailable(KApplication.current);
            // Any status other than SUCCESS counts as unavailable. The dialog is
            // offered only when show_dialog is set.
            if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
                Log.i("Kate.Session", "isGooglePlayServicesAvailable=" + googlePlayServicesAvailable);
                if (show_dialog) {
                    showGoogleApiDialog(reference, instance, googlePlayServicesAvailable);
                }
                // Returning null without waiting tells callers that no token is available.
                return null;
            }
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Throwable e) {
            e.printStackTrace();
            // Every failure is reported to Helper, not only printed.
            Helper.reportError(e);
            return null;
        }
    }

    /**
     * peer_id is required.
     */
    public void getInviteLinkForChat(long peer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getInviteLinkForChat(peer_id);
            }
        });
    }

    /**
     * filter may be null, and offset and count are optional.
     */
    public void getLikeUsers(String item_type, long item_id, long owner_id, String filter, Integer offset,
            Integer count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getLikeUsers(item_type, item_id, owner_id, filter, offset, count);
            }
        });
    }

    /**
     * Takes the same item arguments as getLikeUsers, but without paging.
     */
    public void getLikeUsersWithExecute(String item_type, long item_id, long owner_id, String filter,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getLikeUsersWithExecute(item_type, item_id, owner_id, filter);
            }
        });
    }

    /**
     * The captcha pair is forwarded so the request can be retried after a captcha.
     */
    public void getLongPollServer(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getLongPollServer(captcha_key, captcha_sid);
            }
        });
    }

    /**
     * audio_id and owner_id are both required.
     */
    public void getLyrics(long audio_id, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getLyrics(audio_id, owner_id);
            }
        });
    }

    /**
     * owner_id is required, while paging is optional.
     */
    public void getMarketAlbums(long owner_id, Integer offset, Integer count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMarketAlbums(owner_id, offset, count);
            }
        });
    }

    /**
     * Takes no arguments; the Api answer becomes res.
     */
    public void getMarketCategories(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMarketCategories();
            }
        });
    }

    /**
     * start_comment_id may be null; offset and count are ints.
     */
    public void getMarketComments(Long owner_id, Long item_id, int offset, int count, Long start_comment_id,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMarketComments(owner_id, item_id, offset, count, start_comment_id);
            }
        });
    }

    /**
     * item_ids is one string of ids.
     */
    public void getMarketItem(String item_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMarketItem(item_ids);
            }
        });
    }

    /**
     * album_id may be null, and paging is optional.
     */
    public void getMarketItems(long owner_id, Long album_id, Integer offset, Integer count, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMarketItems(owner_id, album_id, offset, count);
            }
        });
    }

    /**
     * offset may be null, while time_offset and count are required.
     */
    public void getMessages(long time_offset, int count, String filters, Integer offset, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMessages(time_offset, count, filters, offset);
            }
        });
    }

    /**
     * Sends the whole list of ids in one call.
     */
    public void getMessagesById(ArrayList message_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMessagesById(message_ids);
            }
        });
    }

    /**
     * unread is a plain boolean. The captcha pair is forwarded.
     */
    public void getMessagesDialogs(long offset, int count, boolean unread, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMessagesDialogs(offset, count, unread, captcha_key, captcha_sid);
            }
        });
    }

    public void getMessagesHistory(long uid, long chat_id, Long offset, int count, Long start_message_id, Integer rev,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                // account.mid is parsed into a long on every run. A non-numeric mid throws
                // NumberFormatException, which execute passes to reportError.
                res = Session.this.api.getMessagesHistory(uid, chat_id, Long.parseLong(Session.this.account.mid),
                        offset, count, start_message_id, rev);
            }
        });
    }

    /**
     * start_from is forwarded as given with the required peer_id.
     */
    public void getMessagesHistoryAttachments(long peer_id, String start_from, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getMessagesHistoryAttachments(peer_id, start_from);
            }
        });
    }

    public String getMid() {
        // Returns the account's mid as stored, without parsing it.
        return account.mid;
    }

    /**
     * Both ids are nullable.
     */
    public void getMutual(Long target_uid, Long source_uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getMutual(target_uid, source_uid);
            }
        });
    }

    /**
     * The paging values are nullable.
     */
    public void getNewPhotoTags(Integer offset, Integer count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getNewPhotoTags(offset, count);
            }
        });
    }

    /**
     * start_time, end_time and max_photos may be null; count is required. The captcha pair and the
     * shared device_info go along.
     */
    public void getNews(Long start_time, long count, Long end_time, String from, String source_ids, String filters,
            Integer max_photos, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                // Filled lazily, so Helper.getDeviceInfo runs only while device_info is still
                // null, and later news requests reuse the stored value.
                if (Session.device_info == null) {
                    Session.device_info = Helper.getDeviceInfo();
                }
                res = Session.this.api.getNews(start_time, count, end_time, from, source_ids, filters, max_photos,
                        captcha_key, captcha_sid, Session.device_info);
            }
        });
    }

    /**
     * offset and count are required ints.
     */
    public void getNoteComments(Long nid, Long owner_id, int offset, int count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getNoteComments(nid, owner_id, offset, count);
            }
        });
    }

    /**
     * nids may be null; sort and the paging values are forwarded.
     */
    public void getNotes(Long uid, ArrayList nids, String sort, Long count, Long offset, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getNotes(uid, nids, sort, count, offset);
            }
        });
    }

    /**
     * All filters are optional.
     */
    public void getNotifications(String filters, Long start_time, Long end_time, Integer count, String start_from,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getNotifications(filters, start_time, end_time, count, start_from);
            }
        });
    }

    /**
     * uid may be null.
     */
    public void getOnlineFriends(Long uid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getOnlineFriends(uid);
            }
        });
    }

    /**
     * Takes the crop rectangle as four ints; group_id may be null.
     */
    public void getOwnerCoverPhotoUploadServer(int x, int y, int w, int h, Long group_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getOwnerCoverPhotoUploadServer(x, y, w, h, group_id);
            }
        });
    }

    /**
     * page_id may be null; title is forwarded with it.
     */
    public void getPageUrl(long owner_id, Long page_id, String title, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPageUrl(owner_id, page_id, title);
            }
        });
    }

    /**
     * start_comment_id may be null, while offset and count are required.
     */
    public void getPhotoComments(Long pid, Long owner_id, int offset, int count, Long start_comment_id,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPhotoComments(pid, owner_id, offset, count, start_comment_id);
            }
        });
    }

    /**
     * photo is a single string id.
     */
    public void getPhotoCountsByIdWithExecute(String photo, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPhotoCountsByIdWithExecute(photo);
            }
        });
    }

    /**
     * pid and owner_id may be null.
     */
    public void getPhotoTagsById(Long pid, Long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPhotoTagsById(pid, owner_id);
            }
        });
    }

    /**
     * rev is a plain boolean, and paging may be null.
     */
    public void getPhotos(Long uid, Long aid, Integer offset, Integer count, boolean rev, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPhotos(uid, aid, offset, count, rev);
            }
        });
    }

    /**
     * extended and photo_sizes are nullable Integers.
     */
    public void getPhotosById(String photos, Integer extended, Integer photo_sizes, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPhotosById(photos, extended, photo_sizes);
            }
        });
    }

    /**
     * owner_id and playlist_id are both required.
     */
    public void getPlaylistById(long owner_id, long playlist_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPlaylistById(owner_id, playlist_id);
            }
        });
    }

    /**
     * count comes before offset, and both are primitives.
     */
    public void getPodcasts(long owner_id, long count, long offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPodcasts(owner_id, count, offset);
            }
        });
    }

    /**
     * is_board is forwarded with the two ids.
     */
    public void getPoll(long poll_id, long owner_id, boolean is_board, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPoll(poll_id, owner_id, is_board);
            }
        });
    }

    /**
     * answer_ids is a list; count and offset are required longs.
     */
    public void getPollVoters(long poll_id, long owner_id, ArrayList answer_ids, long count, long offset, String fields,
            boolean is_board, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPollVoters(poll_id, owner_id, answer_ids, count, offset, fields, is_board);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void getPrivacySettings(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getPrivacySettings();
            }
        });
    }

    /**
     * Takes no arguments; the Api answer becomes res.
     */
    public void getProfileInfo(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getProfileInfo();
            }
        });
    }

    /**
     * uids and domains are both lists. The captcha pair is forwarded.
     */
    public void getProfiles(ArrayList uids, ArrayList domains, String fields, String name_case, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getProfiles(uids, domains, fields, name_case, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * out may be null; is_suggested is a plain boolean.
     */
    public void getRequestsFriends(Integer out, boolean is_suggested, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getRequestsFriends(out, is_suggested);
            }
        });
    }

    /**
     * fields and paging may be null.
     */
    public void getRequestsGroups(long group_id, String fields, Integer offset, Integer count, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getRequestsGroups(group_id, fields, offset, count);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void getServerTime(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getServerTime();
            }
        });
    }

    /**
     * Same shape as getMarketItems.
     */
    public void getServicesItems(long owner_id, Long album_id, Integer offset, Integer count, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getServicesItems(owner_id, album_id, offset, count);
            }
        });
    }

    /**
     * All four values are nullable Longs.
     */
    public void getStats(Long group_id, Long app_id, Long date_from, Long date_to, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStats(group_id, app_id, date_from, date_to);
            }
        });
    }

    /**
     * uid and group_id are both nullable.
     */
    public void getStatus(Long uid, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStatus(uid, group_id);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void getStickersKeywords(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStickersKeywords();
            }
        });
    }

    /**
     * Two booleans and several strings go along with the captcha pair.
     */
    public void getStockItems(String section, String type, boolean extended, String filters, boolean need_images,
            String product_ids, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStockItems(section, type, extended, filters, need_images, product_ids,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * owner_id may be null.
     */
    public void getStories(Long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStories(owner_id);
            }
        });
    }

    /**
     * stories is a single string of ids.
     */
    public void getStoriesById(String stories, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getStoriesById(stories);
            }
        });
    }

    /**
     * extended may be null; offset and count are ints.
     */
    public void getSubscriptions(Long uid, int offset, int count, Integer extended, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getSubscriptions(uid, offset, count, extended);
            }
        });
    }

    /**
     * filter and fields are forwarded as given.
     */
    public void getSuggestions(String filter, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getSuggestions(filter, fields);
            }
        });
    }

    /**
     * city_id is a primitive int.
     */
    public void getUniversities(int city_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getUniversities(city_id);
            }
        });
    }

    /**
     * Takes no arguments and declares no JSONException.
     */
    public void getUnreadDialogsCount(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getUnreadDialogsCount();
            }
        });
    }

    /**
     * id is required, while fields may be null.
     */
    public void getUserExtended(long id, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getUserExtended(id, fields);
            }
        });
    }

    /**
     * filter and paging values may be null.
     */
    public void getUserGroups(Long user_id, String fields, Integer count, Integer offset, String filter,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getUserGroups(user_id, fields, count, offset, filter);
            }
        });
    }

    /**
     * reverse is a plain boolean.
     */
    public void getUserPhotos(Long uid, Integer offset, Integer count, boolean reverse, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getUserPhotos(uid, offset, count, reverse);
            }
        });
    }

    /**
     * videos, owner_id and album_id are nullable; width is a string.
     */
    public void getVideo(String videos, Long owner_id, Long album_id, String width, Long count, Long offset,
            boolean extended, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getVideo(videos, owner_id, album_id, width, count, offset, extended);
            }
        });
    }

    /**
     * is_need_system is a plain boolean.
     */
    public void getVideoAlbums(long owner_id, Integer offset, Integer count, boolean is_need_system, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getVideoAlbums(owner_id, offset, count, is_need_system);
            }
        });
    }

    /**
     * start_comment_id may be null.
     */
    public void getVideoComments(long video_id, Long owner_id, int offset, int count, Long start_comment_id,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getVideoComments(video_id, owner_id, offset, count, start_comment_id);
            }
        });
    }

    /**
     * owner_id and comment_id are both required.
     */
    public void getWallComment(long owner_id, long comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getWallComment(owner_id, comment_id);
            }
        });
    }

    /**
     * parent_comment_id is a required primitive, while start_comment_id may be null.
     */
    public void getWallComments(Long owner_id, Long post_id, int offset, int count, boolean reverse_order,
            Long start_comment_id, long parent_comment_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getWallComments(owner_id, post_id, offset, count, reverse_order,
                        start_comment_id, parent_comment_id);
            }
        });
    }

    /**
     * owner is a plain boolean flag, forwarded with owner_id.
     */
    public void getWallCount(long owner_id, boolean owner, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getWallCount(owner_id, owner);
            }
        });
    }

    /**
     * posts is the caller's list, sent in one call.
     */
    public void getWallMessage(ArrayList posts, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getWallMessage(posts);
            }
        });
    }

    /**
     * filter may be null; count and offset are ints.
     */
    public void getWallMessages(Long owner_id, int count, int offset, String filter, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getWallMessages(owner_id, count, offset, filter);
            }
        });
    }

    /**
     * Only owner_id is needed.
     */
    public void getWallNotesCount(long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getWallNotesCount(owner_id);
            }
        });
    }

    /**
     * date and count are forwarded with owner_id.
     */
    public void getWallOffsetByDate(long owner_id, long date, int count, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.getWallOffsetByDate(owner_id, date, count);
            }
        });
    }

    /**
     * owner_ids and filters are parallel lists passed together.
     */
    public void getWalls(ArrayList owner_ids, ArrayList filters, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.getWalls(owner_ids, filters);
            }
        });
    }

    /**
     * group_id and user_id are both required.
     */
    public void groupsApproveRequest(long group_id, long user_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.groupsApproveRequest(group_id, user_id);
            }
        });
    }

    /**
     * role and the contact fields may be null; is_contact is a nullable Integer.
     */
    public void groupsEditManager(long group_id, long user_id, String role, Integer is_contact, String contact_position,
            String contact_phone, String contact_email, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.groupsEditManager(group_id, user_id, role, is_contact, contact_position,
                        contact_phone, contact_email);
            }
        });
    }

    /**
     * users is a list. The captcha pair is forwarded.
     */
    public void groupsInvite(long group_id, ArrayList users, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.groupsInvite(group_id, users, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Both ids are required primitives.
     */
    public void groupsRemoveUser(long group_id, long user_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.groupsRemoveUser(group_id, user_id);
            }
        });
    }

    /**
     * all_posts is a plain boolean.
     */
    public void ignoreAd(String ad_data, boolean all_posts, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.ignoreAd(ad_data, all_posts);
            }
        });
    }

    /**
     * type names the item kind; both ids are required.
     */
    public void ignoreItem(String type, long owner_id, long item_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.ignoreItem(type, owner_id, item_id);
            }
        });
    }

    /**
     * need_sign is a nullable Integer.
     */
    public void isFriend(long user_id, Integer need_sign, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.isFriend(user_id, need_sign);
            }
        });
    }

    /**
     * not_sure may be null. The captcha pair is forwarded.
     */
    public void joinGroup(Long gid, Integer not_sure, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.joinGroup(gid, not_sure, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * gid may be null.
     */
    public void leaveGroup(Long gid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.leaveGroup(gid);
            }
        });
    }

    /**
     * photo_id may be null.
     */
    public void makeMainProfilePhoto(Long photo_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.makeMainProfilePhoto(photo_id);
            }
        });
    }

    /**
     * run does not assign res, so success carries no Api result.
     */
    public void makePhotoAlbumCover(long photo_id, long owner_id, long album_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.makePhotoAlbumCover(photo_id, owner_id, album_id);
            }
        });
    }

    /**
     * mid and peer_id are both nullable.
     */
    public void markAsRead(Long mid, Long peer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.markAsRead(mid, peer_id);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void markNotificationsAsViewed(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.markNotificationsAsViewed();
            }
        });
    }

    /**
     * group_id is required.
     */
    public void marketAlbumGetPhotoUploadServer(long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.marketAlbumGetPhotoUploadServer(group_id);
            }
        });
    }

    /**
     * main_photo is a nullable Integer.
     */
    public void marketGetPhotoUploadServer(long group_id, Integer main_photo, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.marketGetPhotoUploadServer(group_id, main_photo);
            }
        });
    }

    /**
     * res is left unassigned, so the callback only learns that no exception was thrown.
     */
    public void messageMarkAsImportant(Collection message_ids, boolean important, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.messageMarkAsImportant(message_ids, important);
            }
        });
    }

    /**
     * No result is stored in res; only success or the error is reported.
     */
    public void messagesDeleteReaction(long peer_id, int cmid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.messagesDeleteReaction(peer_id, cmid);
            }
        });
    }

    /**
     * link is forwarded as given.
     */
    public void messagesGetChatPreview(String link, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.messagesGetChatPreview(link);
            }
        });
    }

    /**
     * Both ids are required longs.
     */
    public void messagesGetMessageReadPeers(long peer_id, long cmid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.messagesGetMessageReadPeers(peer_id, cmid);
            }
        });
    }

    /**
     * cmid is an int here, unlike the long in messagesGetMessageReadPeers.
     */
    public void messagesGetReactedPeers(long peer_id, int cmid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.messagesGetReactedPeers(peer_id, cmid);
            }
        });
    }

    /**
     * link is forwarded as given.
     */
    public void messagesJoinChatByInviteLink(String link, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.messagesJoinChatByInviteLink(link);
            }
        });
    }

    /**
     * Both ids are required.
     */
    public void messagesPin(long peer_id, long message_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.messagesPin(peer_id, message_id);
            }
        });
    }

    /**
     * Nothing is stored in res, so success carries no Api result.
     */
    public void messagesSendReaction(long peer_id, int cmid, int reaction_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.messagesSendReaction(peer_id, cmid, reaction_id);
            }
        });
    }

    /**
     * Only peer_id is needed.
     */
    public void messagesUnpin(long peer_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.messagesUnpin(peer_id);
            }
        });
    }

    /**
     * owner_id may be null; both other ids are required.
     */
    public void movePhoto(Long owner_id, long target_album_id, long photo_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.movePhoto(owner_id, target_album_id, photo_id);
            }
        });
    }

    /**
     * Sends the whole photos list with one target album.
     */
    public void movePhotos(ArrayList photos, long target_album_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.movePhotos(photos, target_album_id);
            }
        });
    }

    /**
     * aids is a list, moved in one call.
     */
    public void moveToAudioAlbum(ArrayList aids, long album_id, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.moveToAudioAlbum(aids, album_id, owner_id);
            }
        });
    }

    /**
     * owner_id is a string here rather than a number. The captcha pair is forwarded.
     */
    public void newsfeedGetMentions(String owner_id, long count, long offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.newsfeedGetMentions(owner_id, count, offset, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Counterpart of closeTopic, taking the same ids.
     */
    public void openTopic(long group_id, long topic_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.openTopic(group_id, topic_id);
            }
        });
    }

    /**
     * link is forwarded as given.
     */
    public void parseAttachedLink(String link, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.parseAttachedLink(link);
            }
        });
    }

    /**
     * access_key is forwarded unchecked.
     */
    public void photoCopy(long owner_id, long photo_id, String access_key, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.photoCopy(owner_id, photo_id, access_key);
            }
        });
    }

    /**
     * latitude and longitude are strings and may be null.
     */
    public void photoEdit(Long owner_id, long pid, String caption, String latitude, String longitude,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.photoEdit(owner_id, pid, caption, latitude, longitude);
            }
        });
    }

    /**
     * The crop values are nullable Integers.
     */
    public void photosGetChatUploadServer(long chat_id, Integer crop_x, Integer crop_y, Integer crop_width,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosGetChatUploadServer(chat_id, crop_x, crop_y, crop_width);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void photosGetMessagesUploadServer(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosGetMessagesUploadServer();
            }
        });
    }

    /**
     * owner_id may be null.
     */
    public void photosGetOwnerPhotoUploadServer(Long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosGetOwnerPhotoUploadServer(owner_id);
            }
        });
    }

    /**
     * group_id may be null, while album_id is required.
     */
    public void photosGetUploadServer(long album_id, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosGetUploadServer(album_id, group_id);
            }
        });
    }

    /**
     * Both ids are nullable.
     */
    public void photosGetWallUploadServer(Long user_id, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosGetWallUploadServer(user_id, group_id);
            }
        });
    }

    /**
     * server, photos_list and hash are forwarded with the optional ids.
     */
    public void photosSave(String server, String photos_list, Long aid, Long group_id, String hash, String caption,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosSave(server, photos_list, aid, group_id, hash, caption);
            }
        });
    }

    /**
     * lat, lon and text are all forwarded as strings.
     */
    public void photosSearch(String lat, String lon, String text, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.photosSearch(lat, lon, text);
            }
        });
    }

    /**
     * owner_id may be null.
     */
    public void pinPost(Long owner_id, long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.pinPost(owner_id, post_id);
            }
        });
    }

    /**
     * The caller's PhotoTag is passed with the captcha pair.
     */
    public void putPhotoTag(PhotoTag ptag, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.putPhotoTag(ptag, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * audio_message_id is a string; cmid is a long.
     */
    public void recogniseAudioMessage(long peer_id, String audio_message_id, long cmid, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.recogniseAudioMessage(peer_id, audio_message_id, cmid);
            }
        });
    }

    /**
     * aids is one string here, unlike the list in moveToAudioAlbum.
     */
    public void removeFromAudioAlbum(String aids, long album_id, long owner_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeFromAudioAlbum(aids, album_id, owner_id);
            }
        });
    }

    /**
     * Counterpart of addMarketToAlbum, taking the same arguments.
     */
    public void removeMarketFromAlbum(long owner_id, long item_id, ArrayList album_ids, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeMarketFromAlbum(owner_id, item_id, album_ids);
            }
        });
    }

    /**
     * Counterpart of confirmPhotoTag, taking the same ids.
     */
    public void removePhotoTag(Long owner_id, long photo_id, long tag_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removePhotoTag(owner_id, photo_id, tag_id);
            }
        });
    }

    /**
     * Both ids are required.
     */
    public void removeUserFromChat(long chat_id, long member_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeUserFromChat(chat_id, member_id);
            }
        });
    }

    /**
     * Both ids are required primitives.
     */
    public void removeUserFromGroup(long group_id, long user_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeUserFromGroup(group_id, user_id);
            }
        });
    }

    /**
     * vid and oid may be null.
     */
    public void removeVideoFromAlbum(long target_id, long album_id, Long vid, Long oid, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeVideoFromAlbum(target_id, album_id, vid, oid);
            }
        });
    }

    /**
     * post_id may be null.
     */
    public void removeWallPost(Long post_id, long wallOwnerId, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.removeWallPost(post_id, wallOwnerId);
            }
        });
    }

    /**
     * res is left unset, so the callback gets no Api result.
     */
    public void reorderAlbums(long owner_id, long album_id, Long before, Long after, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.reorderAlbums(owner_id, album_id, before, after);
            }
        });
    }

    /**
     * Like reorderAlbums, this does not store a result in res.
     */
    public void reorderPhotos(long owner_id, long pid, Long before, Long after, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.reorderPhotos(owner_id, pid, before, after);
            }
        });
    }

    /**
     * ad_data and reason are strings.
     */
    public void reportAd(String ad_data, String reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportAd(ad_data, reason);
            }
        });
    }

    /**
     * reason is an int code, forwarded as given.
     */
    public void reportMarketComment(long comment_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportMarketComment(comment_id, owner_id, reason);
            }
        });
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportPhoto(long photo_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportPhoto(photo_id, owner_id, reason);
            }
        });
    }

    /**
     * Same shape as reportPhoto.
     */
    public void reportPhotoComment(long comment_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportPhotoComment(comment_id, owner_id, reason);
            }
        });
    }

    /**
     * Same shape, with post_id first.
     */
    public void reportPost(long post_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportPost(post_id, owner_id, reason);
            }
        });
    }

    /**
     * Same shape as reportPostComment's siblings.
     */
    public void reportPostComment(long comment_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportPostComment(comment_id, owner_id, reason);
            }
        });
    }

    /**
     * type and comment are strings.
     */
    public void reportUser(long user_id, String type, String comment, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportUser(user_id, type, comment);
            }
        });
    }

    /**
     * comment and search_query may be null.
     */
    public void reportVideo(long video_id, long owner_id, int reason, String comment, String search_query,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportVideo(video_id, owner_id, reason, comment, search_query);
            }
        });
    }

    /**
     * Same shape as the other comment reports.
     */
    public void reportVideoComment(long comment_id, long owner_id, int reason, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.reportVideoComment(comment_id, owner_id, reason);
            }
        });
    }

    /**
     * gid and publish_date may be null. The captcha pair is forwarded.
     */
    public void repostWallPost(String object, String message, Long gid, Long publish_date, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.repostWallPost(object, message, gid, publish_date, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * screen_name is forwarded as given.
     */
    public void resolveScreenName(String screen_name, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.resolveScreenName(screen_name);
            }
        });
    }

    /**
     * Only post_id is sent.
     */
    public void revealWallPost(long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.revealWallPost(post_id);
            }
        });
    }

    /**
     * artist and title may be null.
     */
    public void saveAudio(String server, String audio, String hash, String artist, String title, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveAudio(server, audio, hash, artist, title);
            }
        });
    }

    /**
     * file is a string. The captcha pair is forwarded.
     */
    public void saveDoc(String file, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveDoc(file, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Forwards the upload fields together with group_id.
     */
    public void saveMarketAlbumPhoto(long group_id, String photo, String server, String hash, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveMarketAlbumPhoto(group_id, photo, server, hash);
            }
        });
    }

    /**
     * Same shape as saveMarketAlbumPhoto.
     */
    public void saveMarketPhoto(long group_id, String photo, String server, String hash, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveMarketPhoto(group_id, photo, server, hash);
            }
        });
    }

    /**
     * server, photo and hash are all forwarded.
     */
    public void saveMessagesPhoto(String server, String photo, String hash, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveMessagesPhoto(server, photo, hash);
            }
        });
    }

    /**
     * res is not set, so success carries no Api result.
     */
    public void saveOwnerCoverPhoto(String photo, String hash, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.saveOwnerCoverPhoto(photo, hash);
            }
        });
    }

    /**
     * Same three upload strings as saveMessagesPhoto.
     */
    public void saveOwnerPhoto(String server, String photo, String hash, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveOwnerPhoto(server, photo, hash);
            }
        });
    }

    /**
     * Most profile fields are nullable and forwarded as given.
     */
    public void saveProfileInfo(String first_name, String last_name, String maiden_name, Long cancel_request_id,
            Integer sex, Integer relation, Long relation_partner_id, String bdate, Integer bdate_visibility,
            String home_town, Integer country_id, Integer city_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveProfileInfo(first_name, last_name, maiden_name, cancel_request_id, sex,
                        relation, relation_partner_id, bdate, bdate_visibility, home_town, country_id, city_id);
            }
        });
    }

    /**
     * is_private is a plain boolean, while gid may be null.
     */
    public void saveVideo(String name, String description, Long gid, String privacy_view, String privacy_comment,
            boolean is_private, String link, String target, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveVideo(name, description, gid, privacy_view, privacy_comment, is_private,
                        link, target);
            }
        });
    }

    /**
     * user_id and group_id may be null.
     */
    public void saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.saveWallPhoto(server, photo, hash, user_id, group_id);
            }
        });
    }

    /**
     * count, offset and performer_only may be null. The captcha pair is forwarded.
     */
    public void searchAudio(String q, String sort, String lyrics, Integer performer_only, Long count, Long offset,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchAudio(q, sort, lyrics, performer_only, count, offset, captcha_key,
                        captcha_sid);
            }
        });
    }

    /**
     * limit may be null.
     */
    public void searchDialogs(String q, String fields, Integer limit, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.searchDialogs(q, fields, limit);
            }
        });
    }

    /**
     * count and offset may be null.
     */
    public void searchDocs(String q, Integer count, Integer offset, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchDocs(q, count, offset);
            }
        });
    }

    /**
     * fields may be null.
     */
    public void searchGroup(String q, Long count, Long offset, String fields, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchGroup(q, count, offset, fields);
            }
        });
    }

    /**
     * peer_id and preview_length may be null.
     */
    public void searchMessages(String q, Long peer_id, int offset, int count, Integer preview_length, String date,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchMessages(q, peer_id, offset, count, preview_length, date);
            }
        });
    }

    /**
     * latitude and longitude are primitive doubles. The captcha pair is forwarded.
     */
    public void searchNews(String q, String from, int extended, Long start_time, Long end_time, long count,
            double latitude, double longitude, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchNews(q, from, extended, start_time, end_time, count, latitude, longitude,
                        captcha_key, captcha_sid);
            }
        });
    }

    /**
     * Forwards many optional search filters in order; univer is a required primitive long.
     */
    public void searchUser(String q, String fields, Long count, Long offset, Integer sort, Integer city,
            Integer country, String hometown, Integer university_country, Integer university, Integer university_year,
            Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month,
            Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city,
            Integer school, Integer school_year, String religion, String company, String position, long univer,
            Long gid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchUser(q, fields, count, offset, sort, city, country, hometown,
                        university_country, university, university_year, sex, status, age_from, age_to, birth_day,
                        birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year,
                        religion, company, position, univer, gid);
            }
        });
    }

    /**
     * Takes the same filters as searchUser and sends them to searchUserExtended.
     */
    public void searchUserExtended(String q, String fields, Long count, Long offset, Integer sort, Integer city,
            Integer country, String hometown, Integer university_country, Integer university, Integer university_year,
            Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month,
            Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city,
            Integer school, Integer school_year, String religion, String company, String position, long univer,
            Long gid, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchUserExtended(q, fields, count, offset, sort, city, country, hometown,
                        university_country, university, university_year, sex, status, age_from, age_to, birth_day,
                        birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year,
                        religion, company, position, univer, gid);
            }
        });
    }

    /**
     * sort, hd, adult and filters may be null.
     */
    public void searchVideo(String q, Integer sort, Integer hd, Long count, Long offset, Integer adult, String filters,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchVideo(q, sort, hd, count, offset, adult, filters);
            }
        });
    }

    /**
     * domain and extended may be null.
     */
    public void searchWall(long owner_id, String domain, String query, Integer owners_only, int count, int offset,
            Integer extended, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.searchWall(owner_id, domain, query, owners_only, count, offset, extended);
            }
        });
    }

    /**
     * uid may be null, while chat_id is required. The captcha pair is forwarded.
     */
    public void sendMessage(Long uid, long chat_id, String message, String title, String type, ArrayList attachments,
            ArrayList forward_messages, String lat, String lon, Integer sticker_id, String payload, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.sendMessage(uid, chat_id, message, title, type, attachments, forward_messages,
                        lat, lon, sticker_id, payload, captcha_key, captcha_sid);
            }
        });
    }

    /**
     * res is not set, so the callback gets no result.
     */
    public void sendMessageEvent(long user_id, long peer_id, String event_data, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.sendMessageEvent(user_id, peer_id, event_data);
            }
        });
    }

    public void setAccessToken(String access_token) {
        // The account field and the Api are updated together, so later calls and readers of
        // account.access_token see the same token. The likes and status tokens stay as they were
        // built.
        account.access_token = access_token;
        api.setAccessToken(access_token);
    }

    /**
     * is_admin is a plain boolean.
     */
    public void setChatMemberRole(long chat_id, long member_id, boolean is_admin, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.setChatMemberRole(chat_id, member_id, is_admin);
            }
        });
    }

    /**
     * file is forwarded as given.
     */
    public void setChatPhoto(String file, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.setChatPhoto(file);
            }
        });
    }

    /**
     * No result is stored in res.
     */
    public void setFaveTags(String item_type, Integer item_owner_id, Integer item_id, ArrayList tag_ids,
            Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.setFaveTags(item_type, item_owner_id, item_id, tag_ids);
            }
        });
    }

    /**
     * typing is a plain boolean.
     */
    public void setMessageActivity(Long uid, Long chat_id, boolean typing, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.setMessageActivity(uid, chat_id, typing);
            }
        });
    }

    /**
     * Takes no arguments.
     */
    public void setOffline(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.setOffline();
            }
        });
    }

    /**
     * res is left unset; the captcha pair is forwarded.
     */
    public void setOnline(Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                Session.this.api.setOnline(captcha_key, captcha_sid);
            }
        });
    }

    /**
     * key and value are both strings.
     */
    public void setPrivacySettings(String key, String value, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.setPrivacySettings(key, value);
            }
        });
    }

    /**
     * group_id may be null.
     */
    public void setStatus(String status_text, Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.setStatus(status_text, group_id);
            }
        });
    }

    /**
     * Shows Google's resolution dialog only for errors it marks as user-resolvable and only while
     * the activity is alive. The dialog is built on the UI thread with request code 0, and the
     * activity is read from the reference again at that point.
     */
    public final void showGoogleApiDialog(WeakReference activity, GoogleApiAvailability googleAPI, int result) {
        if (googleAPI.isUserResolvableError(result) && activity != null && activity.get() != null
                && !((Activity) activity.get()).isFinishing()) {
            ((Activity) activity.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    googleAPI.getErrorDialog((Activity) activity.get(), result, 0).show();
                }
            });
        }
    }

    /**
     * Shows a fixed alert only when result equals 1 and the activity is alive. The OK button has
     * no listener, so it only closes the dialog.
     */
    public final void showPlayServicesAlert(WeakReference activity, int result) {
        if (result == 1 && activity != null && activity.get() != null && !((Activity) activity.get()).isFinishing()) {
            ((Activity) activity.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is a string literal rather than a resource, so it does not
                    // follow the app's translations.
                    new AlertDialog.Builder((Context) activity.get())
                            .setMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044e \u043c\u0443\u0437\u044b\u043a\u0438. \u041d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043f\u0435\u0441\u043d\u0438 \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b. \u0427\u0442\u043e\u0431\u044b \u0438\u0441\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u0410\u0443\u0434\u0438\u043e - \u041c\u0435\u043d\u044e - \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438")
                            .setPositiveButton(R.string.ok, null).show();
                }
            });
        }
    }

    /**
     * group_id may be null.
     */
    public void storiesGetPhotoUploadServer(Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.storiesGetPhotoUploadServer(group_id);
            }
        });
    }

    /**
     * Same shape as storiesGetPhotoUploadServer.
     */
    public void storiesGetVideoUploadServer(Long group_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.storiesGetVideoUploadServer(group_id);
            }
        });
    }

    /**
     * Both ids are required.
     */
    public void storiesGetViewers(long owner_id, long story_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.storiesGetViewers(owner_id, story_id);
            }
        });
    }

    /**
     * upload_result is forwarded as given.
     */
    public void storiesSave(String upload_result, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.storiesSave(upload_result);
            }
        });
    }

    /**
     * Counterpart of fixTopic.
     */
    public void unfixTopic(long group_id, long topic_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.unfixTopic(group_id, topic_id);
            }
        });
    }

    /**
     * Counterpart of pinPost.
     */
    public void unpinPost(Long owner_id, long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.unpinPost(owner_id, post_id);
            }
        });
    }

    /**
     * device_id is forwarded as given.
     */
    public void unregisterDevice(String device_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() throws JSONException {
                res = Session.this.api.unregisterDevice(device_id);
            }
        });
    }

    // Token validation is currently disabled; always reports the token as valid.
    public final boolean validateToken(WeakReference activity, int recursion_count) {
        // execute ignores this return value, so its code 25 rerun depends only on recursion_count.
        return true;
    }

    /**
     * target_id may be null. The captcha pair is forwarded.
     */
    public void videoAddToAlbum(Long target_id, long album_id, long owner_id, long video_id, Callback callback,
            Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.videoAddToAlbum(target_id, album_id, owner_id, video_id, captcha_key,
                        captcha_sid);
            }
        });
    }

    /**
     * Both ids are required.
     */
    public void wallCloseComments(long owner_id, long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.wallCloseComments(owner_id, post_id);
            }
        });
    }

    /**
     * Counterpart of wallCloseComments, taking the same ids.
     */
    public void wallOpenComments(long owner_id, long post_id, Callback callback, Activity activity) {
        execute(new Command(callback, activity) {
            @Override
            public void run() {
                res = Session.this.api.wallOpenComments(owner_id, post_id);
            }
        });
    }
}
