/*
 * Builds the option dialogs shown for audio tracks and podcasts, and carries out the action chosen
 * from them: playback through PlaybackService, opening another player, search, lyrics, album
 * moves, caching, sharing, adding and deleting. Each menu is a list of MenuItemDetails that pairs
 * a string resource with an action code. The click listener looks up the code by the chosen
 * position, so optional items can be left out without breaking the switch. For regular tracks,
 * click first refetches the list by id on a background thread in downloadAudios, stores the result
 * in the local database and then opens the menu on the UI thread. An instance holds the activity
 * and a callback until destroy clears them.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.Mp3InfoHelper;
import com.zaltatro.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AudioClickHelper{
    public BaseActivity context;
    /**
     * Defaults to the literal text "null" and becomes the activity's simple class name when an
     * activity is given.
     */
    public String tag="null";
    public AudioClickHelperCallback audioCallback;
    /**
     * Hooks for menu choices that the host may handle itself; only audioSelectForMove must be
     * implemented, and the other two do nothing by default.
     */
    public abstract static class AudioClickHelperCallback
    {
        public void audioSelectForDelete(long id)
        {

        }
        /**
         * The menu passes detachable as true for "add to album" (code 6) and false for "add to
         * group album" (code 18); oid is the track's owner id.
         */
        public abstract void audioSelectForMove(long id, boolean detachable, long oid);
        public void audioDeletedFromCache(long aid)
        {

        }
    }
    public static void restrictedToast()
    {
        Toast.makeText(KApplication.current, R.string.music_restricted_warning, Toast.LENGTH_LONG).show();
    }
    /**
     * Returns false for every audio, so showBitrate never takes its restriction branch.
     */
    public static boolean restricted(Audio audio)
    {
        return false;
    }
    /**
     * Starts playback by setting static fields on PlaybackService and sending it a "play" intent.
     * It does nothing when the service gives an empty uri for the episode. Any Throwable,
     * including a null service instance, is printed and reported rather than thrown. When
     * imeddiately is true the queue is left as it was and only the current episode and source
     * change.
     */
    public  static void PlayAudio(Audio episode,Context Context, ArrayList audios, boolean imeddiately, int source) {
        try {
            if (TextUtils.isEmpty(PlaybackService.getInstance().getAudioUri(episode)))
                return;

            PlaybackService.trackAudioPlay(null);
            PlaybackService.episode=episode;
            if(!imeddiately)
                PlaybackService.setAudios(audios);
            PlaybackService.source=source;
            Intent intent = new Intent(Context, PlaybackService.class);
            intent.setAction("play");
            Context.startService(intent);

        }catch (Throwable t)
        {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }
    public static void PlayAudioWith(Audio audio, Activity Context)
    {
        // Filename hint of the form "artist - title", passed through limitFilename and given an
        // ".mp3" suffix; it goes to the receiving app as an extra.
        String fileName= Helper.limitFilename(audio.artist +" - "+audio.title)+".mp3";
        String fpath= AudioCache.tryFromCache(audio);
        String source_path=audio.url;
        if(fpath!=null)
            source_path="file://"+fpath;
        // Neither a cached copy nor a url exists, so there is nothing to open.
        if(TextUtils.isEmpty(source_path))
            return;

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri=Uri.parse(source_path);
        // From API 24 on, a file uri sent to another app raises FileUriExposedException. Such a
        // uri is therefore turned into a content uri through the FileProvider whose authority is
        // the package name plus ".provider".
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && Build.VERSION.SDK_INT>=24){
            File file=new File(uri.getPath());
            uri= FileProvider.getUriForFile(Context,Context.getPackageName()+".provider",file);}


        i.setDataAndType(uri, "audio/*");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content uri without holding storage permission itself.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra("com.android.extra.filename",fileName);
        try {
            Context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Context.getApplicationContext(), R.string.cant_play_audio, Toast.LENGTH_LONG).show();   }

    }
    /**
     * Opens SearchActivity in audio mode with the artist name as the query.
     */
    public static void searchSongArtist(BaseActivity context, String artist)
    {
        Intent intent=new Intent(context, SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_audio", true);
        intent.putExtra("com.zaltatro.app.search_audio_artist", artist);
        context.startActivity(intent);
    }

    /**
     * When no callback is given, a default moves the track into the current user's albums. The id
     * list has one entry "oid_id", and the owner is the session mid parsed as a long, which throws
     * NumberFormatException if mid is not numeric.
     */
    public AudioClickHelper(BaseActivity context, AudioClickHelperCallback callback) {
        LeakDetector.getInstance().monitorObject(this);
        this.context=context;
        if(this.context!=null)
            tag=this.context.getClass().getSimpleName();
        audioCallback=callback;
        if(audioCallback==null)
            audioCallback=new AudioClickHelperCallback() {
                @Override
                public void audioSelectForMove(long id, boolean detachable, long oid) {
                    showAlbumActivityForMove(new ArrayList<String>(Arrays.asList( oid + "_" +id)), Long.parseLong(KApplication.session.getMid()));
                }
            };
    }

    /**
     * Call only once the host is done with this helper, because the menu, dialog and thread
     * methods read context afterwards.
     */
    public void destroy()
    {
        context=null;
        audioCallback=null;
    }
    /**
     * Does nothing without a fragment, which is the case for the five-argument CreateContextMenu
     * and for menus opened through click.
     */
    public void deleteFromAlbum(long aid,Long oid,AudioFragment audioFragment,long albumId){
        if(audioFragment!=null)
            audioFragment.removeFromAlbum(aid,oid,albumId);
    }
    /**
     * Short form: no fragment, bitrate and play-next enabled, album id 0, no ad fields, single
     * delete, not from the playlist, no group albums.
     */
    public void CreateContextMenu(Audio audio,boolean is_mine,ArrayList audios,boolean is_from_album, int source)
    {CreateContextMenu(audio,is_mine,audios,is_from_album,null,true,true,source,0,null,null,null,false,false,false);}
    /**
     * Items are added in display order, and the integer code is what the listener switches on. The
     * track ad parameters are accepted here but not used.
     */
    public void CreateContextMenu(Audio audio,boolean is_mine,ArrayList audios,boolean is_from_album,final AudioFragment audioFragment,boolean bitrate,boolean play_next,final int source,long album_id,String vk_event_id,String vk_banners,String track_code,boolean allow_delete_multiple,boolean from_playlist,boolean can_add_to_group_albums)
    {
        final ArrayList<MenuItemDetails> menus=new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_menu_play_audio,0));
        // "Play next" appears only when a player exists and its state is 0, 1 or 3.
        if(play_next) {
            if (PlaybackService.player != null)
                if (PlaybackService.player.state == 0 || PlaybackService.player.state == 3 || PlaybackService.player.state == 1)
                    menus.add(new MenuItemDetails(R.string.play_next, 15));
        }
        menus.add(new MenuItemDetails(R.string.label_menu_play_audio_with,3));
        menus.add(new MenuItemDetails(R.string.similar_audio,14));
        menus.add(new MenuItemDetails(R.string.label_search_artist,16));
        menus.add(new MenuItemDetails(R.string.label_copy,19));
        // lyrics_id is a boxed value, so the null test must come before the comparison to avoid an
        // unboxing NullPointerException.
        if(audio.lyrics_id!=null && audio.lyrics_id>0)
            menus.add(new MenuItemDetails(R.string.label_menu_show_audio_text,5));

        menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend,11));
        menus.add(new MenuItemDetails(R.string.add_to_album,6));
        if(can_add_to_group_albums)
            menus.add(new MenuItemDetails(R.string.add_to_group_album,18));
        if(is_mine) {
            if (is_from_album)
                menus.add(new MenuItemDetails(R.string.label_delete_from_album, 7));
            menus.add(new MenuItemDetails(R.string.label_edit, 12));
        }
        // "Remove from queue" appears only in playlist views, and only when this object is not the
        // current episode; the check compares references, not ids.
        if(from_playlist)
            if (PlaybackService.episode!=null && PlaybackService.episode!=audio)
                menus.add(new MenuItemDetails(R.string.delete_from_queue,17));
        if(is_mine)
            menus.add(new MenuItemDetails(R.string.label_menu_delete_audio,2));
        else
            menus.add(new MenuItemDetails(R.string.label_menu_add_audio,1));

        // A cached track offers removal, plus a retry when its download status is 3. A track that
        // is not cached offers caching only when it has a url.
        if(KApplication.db.isAudioCached(audio.aid, audio.owner_id))
        {
            menus.add(new MenuItemDetails(R.string.remove_from_cache,9));
            if(KApplication.db.getDownloadStatus(audio.aid, audio.owner_id)== 3)
                menus.add(new MenuItemDetails(R.string.retry_cache,10));

        }
        else
            if(!audio.url.isEmpty())
                menus.add(new MenuItemDetails(R.string.add_to_cache,8));

        menus.add(new MenuItemDetails(R.string.download_instructions,4));
        if(bitrate)
            menus.add(new MenuItemDetails(R.string.label_show_bitrate,13));

        AlertDialog dialog=new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      // which is a position in the shown list, not a code. For example, with "play
                      // next" left out, position 1 is "play with" (code 3); with it, position 1 is
                      // code 15.
                      switch (menus.get(which).code) {

                          case 0:
                              PlayAudio( audio,context,audios,false, source);
                              break;
                          case 14:
                              showSimilarAudio(audio);
                              break;
                          case 15:
                              PlaybackService.playNext(audio);
                              break;
                          case 16:
                              searchSongArtist(context,audio.artist);
                              break;
                          case 1:
                              AddAudio(audio.aid,audio.owner_id,audio.access_key);
                              break;
                          case 17:
                              PlaybackService.deleteFromQueue(audio);
                              break;
                          case 2:

                              // In multi-delete mode the id is handed to the host for selection;
                              // otherwise the user must confirm before a single delete is sent.
                              if(allow_delete_multiple)
                                  audioCallback.audioSelectForDelete(audio.aid);
                              else
                                  confirmDeleteAudio(audio.aid,audio.owner_id);
                              break;
                          case 3:
                              PlayAudioWith(audio, context);
                              break;
                          case 18:
                              audioCallback.audioSelectForMove(audio.aid,false,audio.owner_id);
                              break;
                          case 4:
                              showDownloadInstructions();
                              break;
                          case 5:
                              showLyricsActivity(audio.aid,audio.owner_id);
                              break;
                          case 6:
                              audioCallback.audioSelectForMove(audio.aid,true,audio.owner_id);
                              break;
                          case 7:
                              deleteFromAlbum(audio.aid,audio.owner_id,audioFragment,album_id);
                              break;

                          // The track is written to the local database first. The code then
                          // branches on PermissionUtils.hasPermissions, either requesting
                          // permissions with request code 100 or queueing the track in AudioCache.
                          case 8:
                              //download
                              KApplication.db.createOrUpdateAudio(audio);
                              if(PermissionUtils.hasPermissions(context))
                              {  PermissionUtils.requestPermissions(context,100);
                              }
                              else
                              AudioCache.add(audio.aid,audio.owner_id);
                              break;
                          case 9:
                              //remove from cache
                              AudioCache.remove(audio.aid, audio.owner_id,audio.lyrics_id);
                              // Checked because destroy may have cleared the callback while the
                              // dialog was open.
                              if(audioCallback!=null)
                                  audioCallback.audioDeletedFromCache(audio.aid);
                              break;
                          case 10:
                              AudioCache.retry(audio.aid,audio.owner_id);
                              break;
                          case 11:
                              // Stores the track locally before opening the recipient picker with
                              // its attachment string.
                              KApplication.db.createOrUpdateAudio(audio);
                              sendToFriend(audio.owner_id, audio.aid, audio.access_key);
                              break;
                          case 12:
                              editAudio(audio.aid,audio.owner_id,audioFragment);
                              break;
                          case 13:
                              showBitrate(audio);
                              break;
                          case 19:
                          {
                              // Copy submenu with three choices: position 0 copies the artist, 1
                              // the title, and 2 "artist - title".
                              AlertDialog.Builder builder = new AlertDialog.Builder(context);
                              final String artistTitlee = audio.artist + " - " + audio.title;
                              builder.setItems(new CharSequence[]
                                              {audio.artist,audio.title,artistTitlee},
                                      new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              // The 'which' argument contains the index position
                                              // of the selected item
                                              String text = which == 0 ? audio.artist : which == 1 ? audio.title : artistTitlee;
                                              Helper.copyText(text, context);
                                          }
                                      });
                              AlertDialog d=builder.create();
                              d.show();
                              break;
                          }

                      }
                    }
                }).create();

        // Touching outside the dialog dismisses it without running any action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * The target is passed as "owner_aid"; for example, owner -5 and aid 42 give "-5_42".
     */
    private  void showSimilarAudio(Audio audio)
    {
        Intent intent=new Intent(context, AudioActivity2.class);
        intent.putExtra("target_audio",audio.owner_id+"_"+audio.aid);
        context.startActivity(intent);
    }

    /**
     * The positive button runs installClick; the negative button just closes the dialog.
     */
    private void showDownloadInstructions() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.download_instructions)
                .setMessage(R.string.download_instructions_text)
                .setPositiveButton(R.string.install_dvget,installClick)
                .setNegativeButton(R.string.close,null)
                .create().show();
    }

    private void showLyricsActivity(long aid,long oid) {
        Intent intent=new Intent(context, LyricsActivity.class);
        intent.putExtra("audio_id", aid);
        intent.putExtra("owner_id", oid);
        context.startActivity(intent);
    }

    /**
     * The delete request starts only from the "yes" button; "no" and outside taps just close the
     * dialog.
     */
    public void confirmDeleteAudio(final Long aid,final Long oid) {
        DialogInterface.OnClickListener yesListener= new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                DeleteAudio(aid,oid);
            }
        };
        AlertDialog dialog=new AlertDialog.Builder(context)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, yesListener)
                .setNegativeButton(R.string.no, null)

                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }
/**
 * Opens group selection with request code 12; the result goes to the activity's onActivityResult.
 */
private void repostToGroup() {
    Intent intent = new Intent();
    intent.setClass(context, GroupsActivity2.class);
    intent.putExtra("com.zaltatro.app.select_group",true);
    context.startActivityForResult(intent,12);
}
/**
 * Fixed four-item menu for podcasts. Codes 200 and 202 are handled only by this switch.
 */
public void createPodcastMenu(final Audio audio, final ArrayList audios, final int source, String vk_event_id, String vk_banners, String track_code)
{
    final ArrayList<MenuItemDetails> menus=new ArrayList<>();
    menus.add(new MenuItemDetails(R.string.label_menu_play_audio,0));

    menus.add(new MenuItemDetails(R.string.label_menu_show_audio_text, 5));

    menus.add(new MenuItemDetails(R.string.label_open_profile,200));

    menus.add(new MenuItemDetails(R.string.label_share, 202));


    AlertDialog dialog= new AlertDialog.Builder(context)
            .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        int code= menus.get(which).code;
                        switch (code) {
                            case 0:

                                    PlayAudio(audio,context,audios,false, source);
                                    // An ad start is reported only when banner data came with the
                                    // item, using the event id and track code passed to this menu.
                                    if(!TextUtils.isEmpty(vk_banners))
                                    {
                                        AdEvents.reportAudioStart(vk_event_id, vk_banners,track_code);
                                    }

                                break;
                            case 5:
                                showLyricsActivity(audio.aid,audio.owner_id);
                                break;
                            case 200:
                                // A positive owner id is a user profile, and a negative one is a
                                // group opened by its absolute value; for example, -123 opens
                                // group 123.
                                if(audio.owner_id>0)
                                    Helper.ShowProfile(audio.owner_id,context);
                                else Helper.showGroup(audio.owner_id*-1,context);
                                break;
                            case 202:
                                showShareDialogForPodcast(audio);
                                break;


                        }
                }
            }).create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
}
/**
 * Builds the same owner_aid link as sharePodcast but copies it to the clipboard instead of sharing
 * it.
 */
private void copyPodcast(Audio audio)
{
    Helper.copyText("https://share.example/?get=music"+audio.owner_id+"_"+audio.aid,context);
}
private void sharePodcast(Audio audio)
{
    Helper.share("https://share.example/?get=music"+audio.owner_id+"_"+audio.aid,context);
}
    /**
     * Podcast form of the recipient picker: the attachment is "podcast" plus owner_aid under the
     * photo_attachment key, with no access key.
     */
    private void sendToFriend(Audio audio)
    {
        Intent intent = new Intent();
        intent.setClass(context, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.photo_attachment","podcast"+audio.owner_id+"_"+audio.aid);
        context.startActivity(intent);
    }
/**
 * Track form. The access key is appended only when present; for example, oid 7, id 9 and key "k"
 * give "audio7_9_k", and with no key "audio7_9".
 */
private void sendToFriend(long oid,long audio_id,String access_key)
    {
        String attachment= "audio" + oid + "_" + audio_id;
        if(!TextUtils.isEmpty(access_key)) attachment+= "_" + access_key;
        Intent intent = new Intent();
        intent.setClass(context, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.photo_attachment", attachment);
        context.startActivity(intent);
    }

    /**
     * Starts the editor through PhotoChooser with request code 11, so the result can reach the
     * fragment when one is given.
     */
    private void editAudio(final long aid,final long oid,Fragment fragment) {
        Intent intent=new Intent(context, EditAudioActivity.class);

        intent.putExtra("com.zaltatro.app.audio_id",aid);
        intent.putExtra("com.zaltatro.app.audio_owner_id",oid);

        PhotoChooser.startActivity(context,fragment,intent,11);
    }
/**
 * Podcasts that already have a url get their menu at once. Everything else is refetched first, and
 * the menu opens only if the activity is not finishing when the data arrives. Errors are reported
 * rather than thrown.
 */
public void click(Audio audio, ArrayList audios, int source, String ve_id, String vb, String track_code) {
    try{
    AudioClickHelperCallback2 callback2 =new AudioClickHelperCallback2() {
        public void audiosDownloaded(Audio audio_with_url, ArrayList audios_with_url) {
            if(context.isFinishing())
                return;
            CreateContextMenu(audio_with_url, false, audios_with_url, false, null, true, true, source, 0, ve_id, vb, track_code, false, false, false);
        }
    };
    if(!audio.isPodcast() || TextUtils.isEmpty(audio.url))
        downloadAudios(audio,audios,callback2);
    else createPodcastMenu(audio,audios,source,ve_id,vb,track_code);
    }catch (Throwable t)
    {
        Helper.reportError(t);
        t.printStackTrace();
    }
}
/**
 * The context parameter hides the field, so playback starts from the activity passed in. A podcast
 * with a url plays alone as a one-item list, while other items are refetched along with the whole
 * list before playing.
 */
public void fetchAndPlayAudio(Audio audio,Activity context, ArrayList audios, int source)
{try{
    if(!audio.isPodcast() || TextUtils.isEmpty(audio.url)) {
        AudioClickHelperCallback2 callback2 = new AudioClickHelperCallback2() {
            public void audiosDownloaded(Audio audio_with_url,ArrayList audios_with_url) {
                AudioClickHelper.PlayAudio(audio_with_url, context, audios_with_url, false, source);
            }
        };
        downloadAudios(audio, audios, callback2);
    }
    else {
        ArrayList playlist=new ArrayList();
        playlist.add(audio);
        PlayAudio(audio, context, playlist, false, source);
    }
}catch (Throwable t)
{
    Helper.reportError(t);
    t.printStackTrace();
}
}
    /**
     * Runs on a new thread. It builds the id string, shows the progress bar, asks the session for
     * the tracks, and hides the bar once getAudioById returns. callback2 runs on the UI thread
     * only when the server returns a non-empty list, that list contains the original track by
     * owner_aid key, and the activity is still alive.
     */
    public void downloadAudios(final Audio audio_original, final ArrayList audios_original, final AudioClickHelperCallback2 callback2)
    {
        new Thread(){
            public void run() {

                Callback callback=new Callback(context){
                    @Override
                    public void ready(Object result) {
                        ArrayList<Audio>audios=(ArrayList)result;
                        if(audios==null ||audios.isEmpty())
                            return;
                        // The refreshed tracks, which carry playable urls, are saved before the
                        // menu or player uses them.
                        KApplication.db.createOrUpdateAudios(audios);
                        HashMap<String,Audio> map=makeMap(audios);
                        // The lookup uses the same owner_aid key as makeMap; if the server left
                        // the original track out, nothing happens.
                        final Audio audio=map.get(audio_original.owner_id+"_"+audio_original.aid);
                        if(audio==null)
                            return;
                        if(context==null ||context.isFinishing())
                            return;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback2.audiosDownloaded(audio,audios);
                            }
                        });
                    }
                };
                String ids=makeAudiosString(audios_original);
                // Stops before touching the activity if it was cleared or is finishing while the
                // thread started.
                if(context==null ||context.isFinishing())
                    return;
                context.showProgressBar(true);
                KApplication.session.getAudioById(ids,callback,context);
                if(context!=null)
                    context.showProgressBar(false);

            }
        }.start();
    }
    /**
     * Comma-separated owner_aid entries, each followed by _key when an access key is present. For
     * example, (1,2,"ab") and (3,4,no key) give "1_2_ab,3_4"; an empty list gives "".
     */
    private String makeAudiosString(ArrayList<Audio> audios)
    {
        String id_string="";
        for(Audio a:audios)
        {
            if(!id_string.isEmpty()) id_string+=",";
            id_string+=a.owner_id+"_"+a.aid;
            if(!TextUtils.isEmpty(a.access_key)) id_string+="_"+a.access_key;
        }
        return id_string;

    }
    /**
     * AudioAlbumsActivity receives the ids as "owner_aid" strings, the album owner, and a move
     * flag.
     */
    public void showAlbumActivityForMove(ArrayList<String> ids, long oid)
    {
        Intent intent=new Intent(context, AudioAlbumsActivity.class);
        intent.putExtra("audio_ids",ids);
        intent.putExtra("com.zaltatro.app.owner_id",oid);
        intent.putExtra("com.zaltatro.app.is_move",true);
        context.startActivity(intent);
    }
    /**
     * Keys match makeAudiosString without the access key; for duplicate tracks the later one wins.
     */
    private HashMap<String,Audio> makeMap(ArrayList<Audio> audios)
    {
        HashMap<String,Audio> map=new HashMap<>();
        for(Audio a:audios)
            map.put(a.owner_id+"_"+a.aid,a);
        return map;

    }
    /**
     * Sends a one-element id list; callback_delete reports success, and this thread hides the
     * progress bar once the call returns.
     */
    public  void DeleteAudio(final Long aid, final Long oid) {
        new Thread(){
            public void run() {
                context.showProgressBar(true);
                KApplication.session.deleteAudios(new ArrayList<Long>(Arrays.asList(aid)), oid, callback_delete,context);
                if(context!=null)
                    context.showProgressBar(false);

            }
        }.start();
    }
    /**
     * The progress bar shown here is hidden by callback_add, in either ready or error.
     */
    public  void AddAudio(final Long aid, final Long oid,String access_key) {
        new Thread(){
            public void run() {
                context.showProgressBar(true);
                KApplication.session.addAudio(aid,oid,null,access_key,callback_add,context);

            }
        }.start();
    }
    /**
     * Field initializers run before the constructor body, so this Callback is built while the
     * context field is still null. Its methods read the field again when they are called.
     */
    public final Callback callback_add=new Callback(context){
        @Override
        public void ready(Object object) {
            // The bar is hidden and the toast shown on the activity's UI thread; with no activity
            // left, nothing is shown.
            Activity activity=context;
            if(activity!=null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(context!=null)
                            context.showProgressBar(false);
                        Toast.makeText(KApplication.current, R.string.done, Toast.LENGTH_SHORT).show();
                    }
                });
        }

        @Override
        public void error(Throwable t) {
            // Runs the base error handling first, then hides the progress bar if the activity is
            // still set.
            super.error(t);
            if(context!=null) {
                context.showProgressBar(false);

            }
        }
    };
    /**
     * Shows "done" only while an activity is attached; the progress bar is handled by DeleteAudio.
     */
    public final Callback callback_delete=new Callback(context){
        @Override
        public void ready(Object object) {
            if(context!=null) {
                context.displayToast(R.string.done);
            }
        }

    };
    /**
     * An oid of 0 sends no owner extra, so the wall activity uses its default target.
     */
    public void sendToWall(Audio audio, long oid) {
        Intent intent = new Intent();
        intent.setClass(context, WallPostActivity.class);

        if (oid!=0)
            intent.putExtra("com.zaltatro.app.owner_id", oid);
        intent.putExtra("com.zaltatro.app.audio_attachment","podcast"+audio.owner_id+"_"+audio.aid);
        context.startActivity(intent);
    }
    /**
     * Estimates bitrate from the remote file size and the track length. For example, 4,800,000
     * bytes over 240 s gives 20,000 bytes/s, then 160,000 bits/s, then 160 kbps; integer division
     * drops any fraction.
     */
    private void showBitrate(final Audio audio)
    {
        if(restricted(audio))
        {
            restrictedToast();
            return;
        }
        // Zero duration would divide by zero in the bitrate formula.
        if(audio.duration==0)
            return;
        Mp3InfoHelper.Mp3InfoCallback callback=new Mp3InfoHelper.Mp3InfoCallback(){
            @Override
            public void completed(long size) {
                if(context==null || context.isFinishing())
                    return;
                long bytes_per_sec=size/ audio.duration;
                int bits_per_sec=(int)(bytes_per_sec*8);
                int kbps=bits_per_sec/1000;
                String bitrate=kbps+" "+context.getString(R.string.label_kbps);
                context.displayToast(context.getString(R.string.label_bitrate)+": "+bitrate);
            }
        };
        new Mp3InfoHelper(callback).getLength(audio.url);
    }
    /**
     * Opens a store listing through a market: uri and shows a toast when no store app can handle
     * it.
     */
    DialogInterface.OnClickListener installClick=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dv.adm"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context.getApplicationContext(), R.string.failed_to_start_market, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Share submenu for podcasts with five fixed entries. Failures in any branch are printed and
     * reported instead of closing the app.
     */
    private void showShareDialogForPodcast(final Audio podcast) {
        final ArrayList<MenuItemDetails> menus=new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 0));
        menus.add(new MenuItemDetails(R.string.publish_desc, 1));
        menus.add(new MenuItemDetails(R.string.publish_to_group, 2));
        menus.add(new MenuItemDetails(R.string.label_send_to, 3));
        menus.add(new MenuItemDetails(R.string.label_copy_video_link, 4));


        AlertDialog dialog= new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (menus.get(which).code) {
                                case 0:
                                    sendToFriend(podcast);
                                    break;
                                case 1:
                                    sendToWall(podcast,0);
                                    break;
                                case 2:
                                    repostToGroup();
                                    break;
                                case 3:
                                    sharePodcast(podcast);
                                    break;
                                case 4:
                                    copyPodcast(podcast);
                                    break;

                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            Helper.reportError(t);
                        }

                    }

                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

}
