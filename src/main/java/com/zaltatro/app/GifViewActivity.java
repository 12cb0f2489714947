/*
 * Shows an animated document either as a looping video or as a decoded GIF, preferring the video
 * link while GIF optimization is on. onCreate builds a document key and either finds its video
 * link in a static cache or asks the session for it on a background thread. Either way control
 * reaches downloadOrDisplay, which uses the image loader's cached file or downloads it on another
 * thread. display then sends video to a SurfaceView with a MediaPlayer and everything else to the
 * GifImageView. A video failure sets force_gif and reruns the same path for the plain URL.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.UploadProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GifViewActivity extends BaseActivity {

    /**
     * Plain GIF address from the intent; onCreate finishes the activity when it is empty, so later
     * code can rely on it being set.
     */
    public String url=null;
    public String title="Gif";
    /**
     * When true, getUrl ignores the video link. It is set from the preference or after a video
     * create, play or download failure, and nothing here sets it back to false.
     */
    public boolean force_gif=false;
    /**
     * Maps a document key such as "5_7" to its video link. An empty string records a failed lookup
     * and null records an empty result, so neither is fetched again. Being static, entries are
     * reused by later instances in the same process.
     */
    public static final HashMap cache = new HashMap();


    public TextView tv_gif;
    public View gifView;
    /**
     * Cache file for whatever getUrl returned at the last downloadOrDisplay call, so it is the
     * video or the GIF depending on force_gif at that moment.
     */
    public File gif_file;
    public SurfaceView surfaceView;
    /**
     * Video link from the document lookup; null or empty means the GIF URL is used.
     */
    public String video;
    /**
     * Player created when the surface is created and released when the surface is destroyed or the
     * activity finishes.
     */
    public MediaPlayer mp;
    public Long owner_id;
    public Long document_id;
    public String access_key;
    /**
     * Reads the "gif_opimization" preference, true when unset; false forces the plain GIF path.
     */
    public static boolean isGifOptimizationEnabled(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("gif_opimization",true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.gif_activity_2);
            setupMenuButton();

            String to=getIntent().getStringExtra("com.zaltatro.app.title");
            if(to!=null){
                title=to;
            }
            setHeaderTitle(title);

            // An empty link leaves nothing to show, so the activity closes before any view is
            // looked up.
            url=getIntent().getStringExtra("com.zaltatro.app.url");
            if(TextUtils.isEmpty(url)){
                finish();
                return;
            }


            // Missing ids read as 0, which gives a key like "0_0".
            document_id=getIntent().getLongExtra("document_id", 0);
            owner_id=getIntent().getLongExtra("owner_id",0);
            access_key=getIntent().getStringExtra("access_key");

            tv_gif=(TextView) findViewById(R.id.tv_gif);
            gifView=findViewById(R.id.gifView);

            // Stays hidden until display has decoded a real GIF, so failures show only the text
            // view.
            gifView.setVisibility(View.GONE);
            if(!isGifOptimizationEnabled()){
                force_gif=true;
            }

            // A forced GIF needs no lookup, since getUrl returns url regardless of video.
            if(force_gif){
                downloadOrDisplay();
                return;
            }
            // Key format is owner_document, with the access key appended when present: owner 5,
            // document 7, key "abc" gives "5_7_abc". The same string is used as the cache key and
            // sent to getDocsById.
            doc=owner_id+"_"+document_id;
            if(!TextUtils.isEmpty(access_key)){
                doc=doc+"_"+access_key;
            }
            if(cache.containsKey(doc)){
                video=(String) cache.get(doc);
                downloadOrDisplay();
                return;
            }
            getVideoInThread(doc);
        }catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    public String doc;
    /**
     * Fetches the document on a new thread. Both callback outcomes store a cache entry and hand
     * over to downloadOrDisplayOnUiThread, so a failed lookup still falls back to the GIF URL.
     */
    public final void getVideoInThread(final String doc){
        Log.i("Kate.GifViewActivity","getVideoInThread");
        Thread th=new Thread(){
            public void run(){

                Callback callback=new Callback(GifViewActivity.this){
                    @Override
                    public void ready(Object obj) {
                        showProgressBar(false);
                        ArrayList<Document> docs=(ArrayList<Document>) obj;
                        Log.i("Kate.GifViewActivity","docs.size()="+docs.size());
                        // Only the first returned document is used; an empty list leaves video
                        // unset.
                        if(!docs.isEmpty()){
                            video= docs.get(0).video;
                        }
                        Log.i("Kate.GifViewActivity","video="+video);
                        cache.put(doc,video);
                        downloadOrDisplayOnUiThread();
                    }

                    @Override
                    public void error(Throwable ex) {
                        showProgressBar(false);
                        cache.put(doc,"");
                        downloadOrDisplayOnUiThread();
                    }
                };
                showProgressBar(true);
                KApplication.session.getDocsById(doc, callback, GifViewActivity.this);
            }
        };
        th.start();
    }
    /**
     * Session callbacks and download threads call this, so view work is posted to the UI thread; a
     * finishing activity skips it.
     */
    public final void downloadOrDisplayOnUiThread(){
        if(isFinishing()){
            return;
        }
        runOnUiThread(new Runnable(){
            public void run(){
                downloadOrDisplay();
            }
        });
    }

    /**
     * Every call path here reaches this on the UI thread, which display and loadGifByUrl need
     * because they touch views.
     */
    public final void downloadOrDisplay(){
        Log.i("Kate.GifViewActivity","downloadOrDisplay");
        if(isFinishing()){
            return;
        }
        Log.i("Kate.GifViewActivity","getUrl()="+getUrl());
        // Recomputed on each call so that once force_gif flips, the file belongs to the GIF URL
        // rather than the video.
        gif_file=KApplication.getImageLoader().getCacheFile(getUrl());
        Log.i("Kate.GifViewActivity","gif_file="+gif_file.getAbsolutePath());
        if(gif_file.exists()){
            display(true);
            return;
        }

        loadGifByUrl();
    }
    /**
     * The video link wins only when it is non-empty and force_gif is off; a cached "" after a
     * failed lookup makes this return url.
     */
    public final String getUrl(){

        if(force_gif) return url;
        if(TextUtils.isEmpty(video)) return url;
        return video;
    }

    /**
     * Used by the download thread: hides the progress bar, then posts display to the UI thread.
     */
    public final void displayInUIThread(final boolean show){
        if(isFinishing()){
            return;
        }
        showProgressBar(false);
        runOnUiThread(new Runnable(){
            public void run(){
                display(show);
            }
        });
    }

    public final void display(boolean show){
        // A null or absent file turns any request into the failure text.
        if(gif_file==null){
            show=false;
        }else{
            if(!gif_file.exists()){
                show=false;
            }
        }


        if(show){
            try{
                Log.i("Kate.GifViewActivity","gif_file.length()="+gif_file.length());
                // With a usable video link the downloaded file is a video, so it goes to the
                // MediaPlayer instead of the GIF decoder.
                if(!force_gif&&!TextUtils.isEmpty(video)){
                    displayVideo();
                    return;
                }
                Log.i("Kate.GifViewActivity","displaying gif");
                RandomAccessFile bis=new RandomAccessFile(gif_file,"r");
                byte[] data;
                try{
                    // The whole file is read into memory, with its length cast to int.
                    data=new byte[(int) bis.length()];
                    bis.read(data);
                }finally{
                    bis.close();
                }

                // an HTML page was downloaded instead of the file
                if((data[0]=='<')&&(data[1]=='!')&&(data[2]=='D')){
                    Log.i("Kate.GifViewActivity","html found insted of gif");
                    show=false;
                }else{
                    ((GifImageView) gifView).setBytes(data);
                    tv_gif.setVisibility(View.GONE);
                    gifView.setVisibility(View.VISIBLE);
                }

            }catch(Throwable e){
                e.printStackTrace();
                Helper.reportError(e,"url="+url+" link="+owner_id+"_"+document_id);
                show=false;
            }
        }
        // Reached for missing files, HTML pages and read or decode errors; the null checks allow
        // for views cleared in onPause.
        if(!show){
            if(tv_gif!=null){
                tv_gif.setVisibility(View.VISIBLE);
                tv_gif.setText(getString(R.string.failed_to_load_file));
            }
            if(gifView!=null){
                gifView.setVisibility(View.GONE);
            }
        }
    }

    public final void displayVideo(){
        Log.i("Kate.GifViewActivity","playing video");
        // The view is shown now, but playback starts only once its surface exists, through
        // surfaceCreated.
        surfaceView=(SurfaceView) findViewById(R.id.surface_view);
        surfaceView.setVisibility(View.VISIBLE);

        tv_gif.setVisibility(View.GONE);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("Kate.GifViewActivity","surfaceCreated");

                startVideoPlayback(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player lives only as long as the surface. The callback stays registered, so
                // a recreated surface builds a new player in surfaceCreated.
                if(mp!=null){
                    mp.setDisplay(null);
                    mp.release();
                    mp=null;
                }
            }
        });
    }



    public final void startVideoPlayback(SurfaceHolder holder) {
        try{
            // MediaPlayer.create returns null when the file cannot be played. Both that and any
            // thrown error set force_gif and rerun downloadOrDisplay, which downloads the GIF
            // afresh.
            mp= MediaPlayer.create(getApplicationContext(), Uri.fromFile(gif_file), holder);
            if(mp==null){
                Log.i("Kate.GifViewActivity","MediaPlayer create failed");
                // The report is sent only when System.nanoTime() % 100 is zero or below, so only
                // some of these failures are reported.
                if((System.nanoTime()%100)<=0){
                    Helper.reportError(new Exception("mp failed"),doc);
                }
                force_gif=true;
                downloadOrDisplay();
                return;
            }
            Log.i("Kate.GifViewActivity","MediaPlayer created");
            // Looping makes the clip repeat like a GIF.
            mp.setLooping(true);
            adjustSize(mp);



            mp.start();
        }catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e,doc);
            force_gif=true;
            downloadOrDisplay();
        }
    }
    /**
     * Fits the video inside the screen width and the screen height less 64 dip, keeping its aspect
     * by taking the smaller ratio. A 320x240 video with 1080 px of width and 1800 px of height
     * gives ratios 3.375 and 7.5, so the surface becomes 1080x810.
     */
    public final void adjustSize(MediaPlayer mp){
        int currentWidth = mp.getVideoWidth();
        int currentHeight = mp.getVideoHeight();
        int screenW = getWindowManager().getDefaultDisplay().getWidth();
        int screenH = getWindowManager().getDefaultDisplay().getHeight() - Helper.getDIP(64.0);

        float ratioWidth = (float) screenW / (float) currentWidth;
        float ratioHeight = (float) screenH / (float) currentHeight;

        float ratio = ratioWidth < ratioHeight?ratioWidth:ratioHeight;

        ViewGroup.LayoutParams lp=surfaceView.getLayoutParams();
        lp.width=(int)(currentWidth*ratio);
        lp.height=(int)(currentHeight*ratio);

        Log.i("Kate.GifViewActivity","lp.width="+lp.width+" lp.height="+lp.height);
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Shows the text view for progress, hides any video surface, and downloads getUrl into
     * gif_file on a new thread.
     */
    public final void loadGifByUrl(){
        tv_gif.setVisibility(View.VISIBLE);
        if(surfaceView!=null){
            surfaceView.setVisibility(View.GONE);
        }
        showProgressBar(true);
        Thread th=new Thread(new Runnable(){
            public void run(){
                boolean disp=true;
                try{
                    KApplication.getImageLoader().downloadImage(getUrl(),gif_file,new ProgressDisplayer(tv_gif));
                }catch(Throwable e){
                    e.printStackTrace();
                    if(!Helper.isNoiseException(e)){
                        Helper.reportError(e);
                    }
                    // the video is missing, fall back to the gif
                    if((!force_gif)&&(e instanceof FileNotFoundException)){
                        // Only the first such failure falls back; with force_gif already set, a
                        // missing GIF ends in the failure text.
                        force_gif=true;
                        showProgressBar(false);
                        // downloadOrDisplayOnUiThread recomputes gif_file for the GIF URL before
                        // downloading again.
                        downloadOrDisplayOnUiThread();
                        return;
                    }
                    disp=false;
                }
                displayInUIThread(disp);
            }
        });
        th.start();
    }
    /**
     * Runs on the view's thread via post and writes one percentage into the text view if it still
     * exists.
     */
    public static class ProgressDisplayRunnable implements Runnable{
        public final WeakReference textView;
        public final long total;
        public final long current;
        public ProgressDisplayRunnable(long total,long current,WeakReference reference){
            this.total=total;
            this.current=current;
            this.textView=reference;
        }
        public void run(){
            try{
                // Percent is current divided by one hundredth of total, capped at 100: 12500 of
                // 50000 bytes gives 25.
                long progress=(long)(((double)current)/(((double)total)/100.0d));
                if(progress>100){
                    progress=100;
                }
                String text=KApplication.current.getText(R.string.photo_progress)+" "+progress+"%";
                if((this.textView!=null)&&(this.textView.get()!=null)){
                    ((TextView)this.textView.get()).setText(text);
                }
            }catch(Throwable ex){
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }
    /**
     * Holds the text view weakly, so progress is dropped once the view is collected. total starts
     * at 50000 until a positive size arrives, so an unknown size still shows progress, capped at
     * 100%.
     */
    public static class ProgressDisplayer implements UploadProgressListener {
        public WeakReference textView=null;
        public long total=50000;
        public ProgressDisplayer(TextView tv){
            super();
            if(tv!=null){
                textView=new WeakReference(tv);
            }
        }
        @Override
        public void publishProgress(long transfered){
            if((textView!=null)&&(textView.get()!=null)){
                ((TextView)textView.get()).post(new ProgressDisplayRunnable(total,transfered,textView));
            }
        }


        @Override
        public void setTotalAmount(long total){
            // Zero or negative totals are ignored, keeping the previous value and so avoiding a
            // division by zero.
            if(total>0){
                this.total=total;
            }
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Teardown happens only when the activity is leaving for good; an ordinary pause keeps the
        // GIF and the player.
        if(isFinishing()){
            ((GifImageView) gifView).clear();
        }
        if(isFinishing()){
            // Later callbacks check isFinishing before they reach these fields.
            gifView=null;
            gif_file=null;
            tv_gif=null;
            surfaceView=null;
            if(mp!=null){
                mp.setDisplay(null);
                mp.release();
                mp=null;
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The animation runs only while the activity is visible: it starts here and stops in
        // onStop.
        if(gifView!=null){
            ((GifImageView) gifView).startAnimation();
        }
    }
    @Override
    public void onStop(){
        super.onStop();
        if(gifView!=null){
            ((GifImageView) gifView).stopAnimation();
        }
    }


    /**
     * Extras use the keys onCreate reads back; a null or empty url makes the new activity close at
     * once.
     */
    public static void startGifActivity(Activity activity, String title, String url,long document_id,long owner_id, String access_key){
        Intent intent=new Intent(activity,GifViewActivity.class);
        intent.putExtra("com.zaltatro.app.title",title);
        intent.putExtra("com.zaltatro.app.url", url);
        intent.putExtra("document_id",document_id);
        intent.putExtra("owner_id",owner_id);
        intent.putExtra("access_key",access_key);

        activity.startActivity(intent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean fillMenuItems(Menu menu){
        // Item ids 0, 1 and 2 are matched in onOptionsItemSelected.
        menu.add(0,0,0,R.string.label_open_profile_web);

        // Adding is offered only for another user's document; the session's id string is parsed as
        // a long for the comparison.
        if(owner_id!=Long.parseLong(KApplication.session.getMid())){
            menu.add(0,1,0,R.string.add_to_my_docs);
        }
        menu.add(0,2,0,R.string.label_menu_send_to_friend);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Ids 1 and 2 start their action and still pass the item to the superclass, while id 0
            // consumes it.
            case 1:{
                addToMyDocs(owner_id,document_id,access_key,this);
                break;
            }
            case 2:{
                sendToFriend(owner_id,document_id,access_key,this);
                break;
            }
            case 0:{
                Helper.openUrlInBrowser(url,this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds an attachment such as "doc5_7" or "doc5_7_abc" and opens MembersActivity in
     * new-message mode to choose a recipient.
     */
    public static void sendToFriend(long owner_id,long document_id, String access_key, BaseActivity activity){

        String adding="doc"+owner_id+"_"+document_id;
        if(!TextUtils.isEmpty(access_key)){
            adding+="_"+access_key;
        }

        Intent intent=new Intent();
        intent.setClass(activity,MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members",false);

        intent.putExtra("com.zaltatro.app.new_message",true);
        intent.putExtra("com.zaltatro.app.photo_attachment",adding);

        activity.startActivity(intent);
    }
    /**
     * Calls docsAdd on a new thread; only a successful result shows the toast.
     */
    public static void addToMyDocs(final long owner_id,final long doc_id, final String access_key, final BaseActivity activity){

        Thread th=new Thread(){
            public void run(){


                Callback callback=new Callback(activity){
                    @Override
                    public void ready(Object obj){
                        activity.displayToast(R.string.document_added);
                    }
                };

                KApplication.session.docsAdd(owner_id, doc_id, access_key, callback, activity);
            }
        };
        th.start();
    }



}
