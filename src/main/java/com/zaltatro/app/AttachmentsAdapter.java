/*
 * Renders each attachment string as a list row with an icon, a title, a subtitle and a duration.
 * getView sorts the string into a numeric type by substring tests, strips the type word with
 * getChunkDataByType and splits the rest into owner and id. It then fills the row from the local
 * database or from a fixed label, with the stub icon from getStubByType shown first. The lists are
 * held by reference, so the owning activity edits them and calls notifyDataSetChanged.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Video;

import java.util.ArrayList;

public class AttachmentsAdapter extends BaseAdapter{
	public final ArrayList attachments;
	public final Activity activity;
	public final ArrayList attachments_objects;
	
	public AttachmentsAdapter(Activity activity, ArrayList attachments, ArrayList attachments_objects){
		this.attachments=attachments;
		this.activity=activity;
		this.attachments_objects=attachments_objects;
	}

    /**
     * These words both classify a string in getView and are removed from it in getChunkDataByType.
     */
    public final String photo_str="photo";
    public final String audio_str="audio";
    public final String video_str="video";
    public final String location_str="location:";
    public final String wall_str="wall";
    public final String forward_messages_str="forward_messages";
    public final String doc_str="doc";
    public final String poll_str="poll";
    public final String link_str="link";
    public final String album_str="album";
    public final String audio_playlist_str="audio_playlist";
    public final String podcast_str="podcast";
    /**
     * Type codes: 0 photo, 1 audio, 2 video, 3 location, 4 wall, 5 forwarded, 6 doc, 8 poll, 9
     * album, 10 audio playlist, 11 podcast, 12 story, 13 audio message. Link (7) and unknown (-1)
     * come back unchanged. replace removes every occurrence of the word, so "audio_playlist5_7"
     * with type 10 becomes "5_7".
     */
    public final String getChunkDataByType(String attach_data, int type){
        String chunk_data;
        if(type==0){
            chunk_data=attach_data.replace(photo_str, "");
        }
        else if(type==1){
            chunk_data=attach_data.replace(audio_str, "");
        }
        else if(type==2){
            chunk_data=attach_data.replace(video_str, "");
        }
        else if(type==3){
            chunk_data=attach_data.replace(location_str, "");
        }
        else if(type==4){
            chunk_data=attach_data.replace(wall_str, "");
        }
        else if(type==5){
            chunk_data=attach_data.replace(forward_messages_str, "");
        }
        else if(type==6){
            chunk_data=attach_data.replace(doc_str, "");
        }
        else if(type==8){
            chunk_data=attach_data.replace(poll_str, "");
        }
        else if(type==9){
            chunk_data=attach_data.replace(album_str, "");
        }
        else if(type==10){
            chunk_data=attach_data.replace(audio_playlist_str, "");
        }
        else if(type==11){
            chunk_data=attach_data.replace(podcast_str, "");
        }
        else if(type==12){
            chunk_data=attach_data.replace("story", "");
        }
        else if(type==13){
            chunk_data=attach_data.replace("audio_message", "");
        }
        else{
            chunk_data=attach_data;
        }
        return chunk_data;
    }

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		// A position equal to the size yields null here and -1 from getItemId instead of an index
		// exception; getCount never asks for that row.
		if(position==attachments.size())
			return null;	
		return attachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position==attachments.size())
			return -1;
		return position;
	}

	public final int getStubByType(int type){
		// Stays 0 for -1 and any other code not listed below; all the audio-like types (1, 10, 11,
		// 13) share the themed audio icon.
		int STUB=0;
		if(type==0)
			STUB=KApplication.STUB_ID;
		else if(type==1 || type==10 || type==11 || type==13)
			STUB=AudioListAdapter.getAudioIconByTheme(true);
		else if(type==2)
			STUB=KApplication.STUB_ID;
		else if(type==3)
			STUB=R.drawable.geo_location_icon;
		else if(type==4)
			STUB=KApplication.STUB_ID;
		else if(type==5)
			STUB=KApplication.STUB_ID;
		else if(type==6)
			STUB=R.drawable.doc_stub;
		else if(type==7)
			STUB=R.drawable.links_icon;
		else if(type==8)
			STUB=R.drawable.poll_icon;
		else if(type==9)
			STUB=KApplication.STUB_ID;
		else if(type==12)
			STUB=KApplication.STUB_ID;
		return STUB;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;

		// Reuses the recycled row when one is given; every field is reset below, so values from
		// the row's previous item do not remain.
		if(convertView==null){  
		    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = inflater.inflate(R.layout.attachments_item, parent, false);
		}
        String track=(String) attachments.get(position);
        Long owner_id_l=null; Long id_l=null;

        int type=-1;

        // The order matters: "audio_playlist" and "audio_message" both contain "audio", so they
        // must be tested before it, and a string matching nothing keeps type -1.
        if(track.contains(audio_playlist_str))
            type=10;
        else if(track.contains(photo_str))
            type=0;
        else if(track.contains("audio_message"))
            type=13;
        else if(track.contains(audio_str))
            type=1;
        else if(track.contains(video_str))
            type=2;
        else if(track.contains(location_str))
            type=3;
        else if(track.contains(wall_str))
            type=4;
        else if(track.contains(forward_messages_str))
            type=5;
        else if(track.contains(doc_str))
            type=6;
        else if(track.startsWith("http") || track.equals(link_str))
            type=7;
        else if(track.contains(poll_str))
            type=8;
        else if(track.contains(album_str))
            type=9;
        else if(track.contains(podcast_str))
            type=11;
        else if(track.startsWith("story"))
            type=12;

        String chunk_data=getChunkDataByType(track,type);

        String[] tracksplit=chunk_data.split("_");
        if(type!=3 && tracksplit.length>=2  && type!=8){ // location and poll have no owner_id pair
            // Non-numeric parts leave id_l null, which skips the database branch below even if
            // owner_id_l was parsed.
            try{
                owner_id_l=Long.parseLong(tracksplit[0]);
                id_l=Long.parseLong(tracksplit[1]);
            }
            catch (Exception e){
                id_l=null;
            }
        }

        ImageView photo = (ImageView) v.findViewById(R.id.iv_attachments_icon);
        // The stub is set before any image load so a recycled row does not keep showing the
        // previous image.
        photo.setImageResource(getStubByType(type));
        TextView title = (TextView) v.findViewById(R.id.tv_attachments_title);
        title.setText(track);
        TextView content = (TextView) v.findViewById(R.id.tv_attachments_artist);
        content.setText("");

        TextView duration = (TextView) v.findViewById(R.id.tv_attachments_duration);
        duration.setText("");

        String image_link=null;

        // Database lookups need both ids; a typed item whose ids failed to parse drops into the
        // else chain and, unless it is location, forwarded, link or poll, keeps the raw string as
        // its title.
        if(owner_id_l!=null && id_l!=null){
            if(type==0){ //photo
                title.setText(activity.getText(R.string.label_photo));
                // The lookup takes the id before the owner; if nothing is stored, the object at
                // the same index supplies the image link, and a failed cast is ignored so the stub
                // stays.
                Photo p=KApplication.db.fetchPhotoFull(id_l, owner_id_l);
                if(p==null){
                    try{
                        p = (Photo) attachments_objects.get(position);
                        image_link=p.src;
                    }
                    catch (Exception e){
                    }
                }
                else{
                    image_link=p.src;
                    String photo_txt=p.phototext;
                    content.setText(photo_txt);
                }
            }
            else if(type==1 || type==11){ //audio or podcast
                Audio audio=KApplication.db.fetchAudio(id_l, owner_id_l);
                if(audio!=null){
                    title.setText(audio.title);
                    if(audio.isPodcast()){
                        content.setText(activity.getString(R.string.podcast)+": "+audio.artist);
                    }
                    else
                        content.setText(audio.artist);
                    long sec=audio.duration;
                    // A duration of zero or less leaves the duration field blank.
                    if(sec>0)
                        duration.setText(Helper.getDurationTextBySeconds(sec));
                }
                else{
                    title.setText(type==11 ? activity.getText(R.string.podcast) : activity.getText(R.string.title_audio_info));
                }
            }
            else if(type==2){ //video
                Video video=KApplication.db.fetchVideo(id_l, owner_id_l);
                if(video!=null){
                    image_link=video.image;
                    title.setText(video.title);
                    content.setText(video.description);
                    long sec=video.duration;
                    if(sec>0)
                        duration.setText(Helper.getDurationTextBySeconds(sec));
                }
                else{
                    title.setText(activity.getText(R.string.title_videos_info));
                }
            }
            else if(type==4){ //wall
                title.setText(activity.getText(R.string.wall_post));
            }
            else if(type==6){ //doc
                title.setText(R.string.str_document);
                Document doc=KApplication.db.fetchDoc(id_l, owner_id_l);
                if(doc!=null){
                    content.setText(doc.title);
                }
                else
                    content.setText("");
            }
            else if(type==9){ // album
                Album album=KApplication.db.fetchAlbum(id_l,owner_id_l);
                if(album==null){
                    title.setText(activity.getText(R.string.label_album));
                    content.setText("");
                }
                else {
                    title.setText(album.title);
                    content.setText(album.description);
                }
            }
            else if(type==10){ // audio_playlist
                // This lookup takes the owner first, unlike the other lookups in this method.
                AudioAlbum album=KApplication.db.fetchAudioAlbum(owner_id_l,id_l);
                if(album==null){
                    title.setText(activity.getText(R.string.audio_playlist));
                }
                else {
                    title.setText(album.title);
                    content.setText(activity.getText(R.string.audio_playlist));
                }
            }
            else if(type==12){ // story
                title.setText(activity.getText(R.string.stories));
                content.setText("");
            }
            else if(type==13){ // audio message
                title.setText(activity.getText(R.string.record_audio));
                content.setText("");
            }

            if(image_link!=null){
                // Loads the photo or video image over the stub; only types 0 and 2 ever set
                // image_link.
                KApplication.getImageLoader().DisplayImage(image_link, photo, true, 90, KApplication.STUB_ID, false);
            }
        }
        else if(type==3){ //location
            title.setText(activity.getText(R.string.label_my_location));
            content.setText("");
        }
        else if(type==5){ //fwd
            // Shows whatever follows the type word in brackets, so "forward_messages3" is titled
            // with "(3)".
            title.setText(activity.getText(R.string.forwarded_messages)+"("+chunk_data+")");
            content.setText("");
        }
        else if(type==7){
            title.setText(activity.getText(R.string.link));
            // A link row shows the raw attachment string as its subtitle.
            content.setText((String)attachments.get(position));
        }
        else if(type==8){ // poll
            title.setText(activity.getText(R.string.poll));
            content.setText("");
        }
		return v;
	}

}
