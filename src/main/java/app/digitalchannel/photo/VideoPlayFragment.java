/*
 * Plays one video as a page of the photo pager. Unlike the still-photo page, it gets its page
 * index straight from the constructor and binds the photo and video path in onCreateView. A touch
 * on the video toggles between two states: playing with the overlay hidden, and paused with the
 * overlay shown. stopPosition carries the pause point into the next start and into onPrepared.
 * onPause goes through showControls, so leaving the page pauses the video and records where it
 * stopped. A touch on the comment count behaves as on the still-photo page.
 */
package app.digitalchannel.photo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.util.AppUtils;
import app.model.DigitalChannelPhoto;
import app.model.School;
import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia.DigitalChannelWebviewFragment;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

@SuppressLint({"ValidFragment", "NewApi"})
public class VideoPlayFragment extends Fragment{
	public MyApplication app;
	public View rootView;
	public VideoView videoView;
	public int pagePosition;
	public ArrayList<DigitalChannelPhoto> photos;
	public School config;
	public ImageView playMark;
	public TextView favView, commentView, titleView;
	public DigitalChannelPhoto photo;
	// Playback position in milliseconds, as getCurrentPosition gives it. It starts at 0, so the
	// first play begins at the start, and only showControls updates it, and then only while the
	// video plays.
	public int stopPosition = 0;
	public CustFlagStore settings;
	public int photoGroupType;
	public int teacherId;
	public int accountId;
	public boolean commentEnabled;
	public VideoPlayFragment(){
	}

	// pagePosition comes from here rather than from fragment arguments, and settings is built from
	// app.
	public VideoPlayFragment(MyApplication app,ArrayList<DigitalChannelPhoto> photos, int pagePosition, School config, int teacherId, int accountId,int photoGroupType,boolean commentEnabled){
		this.app=app;
		this.photos = photos;
		this.pagePosition = pagePosition;
		this.config = config;
		this.teacherId = teacherId;
		this.accountId = accountId;
		this.photoGroupType=photoGroupType;
		this.commentEnabled=commentEnabled;
		settings=new CustFlagStore(app);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.digital_channel_video_play_view, container, false);
		videoView = (VideoView)rootView.findViewById(R.id.vv_digital_channel_video_item);
		playMark = (ImageView)rootView.findViewById(R.id.iv_digital_channel_video_play_mark);
		titleView = (TextView)rootView.findViewById(R.id.tv_digital_channel_video_item_title);
		favView = (TextView)rootView.findViewById(R.id.tv_digital_channel_video_item_fav);
		commentView = (TextView)rootView.findViewById(R.id.tv_digital_channel_video_item_comment);
		commentView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event){
				if(commentEnabled){
					String photoType="";
					// Maps the group type as on the still-photo page: 0, 1 and 2 become RecPhoto,
					// AlbumPhoto and FavPhoto, and any other value leaves photoType empty.
					switch(photoGroupType){
					case 0:
						photoType="RecPhoto";
						break;
					case 1:
						photoType="AlbumPhoto";
						break;
					case 2:
						photoType="FavPhoto";
						break;
					}
					// The stored URL must already hold a query string, because each appended
					// parameter starts with "&".
					String commentUrl=settings.findUrl(teacherId, "photoCommentUrl");
					FileUtils.getLanguage();
					String url=commentUrl+"&photoID="+photo.photoId+"&parLang=zh_TW&photoType="+photoType;
					Bundle args=new Bundle();
					args.putInt("PagePosition", pagePosition);
					args.putInt("AlbumID",photo.albumId);
					args.putInt("AppTeacherID",teacherId);
					args.putInt("AppAccountID",accountId);
					args.putInt("PhotoGroupType",photoGroupType);
					args.putString("URL",url);
					Intent intent = new Intent(getActivity(), DigitalChannelWebviewFragment.class);
					intent.putExtras(args);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
					// The comment page replaces this pager activity, which is closed here.
					getActivity().finish();
				}
				else{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setPositiveButton(getString(R.string.photo_download_confirm), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					});
					alertDialog.setMessage(getActivity().getString(R.string.photo_disable_for_user));
					alertDialog.create().show();
				}
				return false;
			}
			
		});
		// photos must hold an entry at pagePosition, or get() throws here.
		photo = photos.get(pagePosition);
		bindPhoto(photo);

		// config.intranetUrl is used as a prefix and joined to filePath with no separator.
		String videoPath = config.intranetUrl + photo.filePath;

		videoView.setVideoPath(videoPath);
		// The MediaController gives the usual play, pause and seek bar over the video.
		videoView.setMediaController(new MediaController(getActivity()));
		videoView.requestFocus();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp){
				// A newly prepared video resumes from the earlier saved position.
				videoView.seekTo(stopPosition);
			}
		});
		// A touch while playing pauses the video and shows the overlay. A touch while paused hides
		// the overlay and resumes at stopPosition. Nothing else in this class calls start(), so
		// playback begins on the first touch.
		videoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if(videoView.isPlaying()){
					showControls();
				}  
				else{
					playMark.setVisibility(View.GONE);
					titleView.setVisibility(View.GONE);
					favView.setVisibility(View.GONE);
					commentView.setVisibility(View.GONE);
					if(videoView != null && !videoView.isPlaying()){
						AppUtils.newStringBuilder("stopPosition is").append(stopPosition).toString();
						MyApplication.isDebugBuild();
						videoView.seekTo(stopPosition);  
						videoView.start(); 
					} 
				}
				// Returning false lets VideoView's own touch handling, such as showing its
				// MediaController, still run.
				return false;
			}
		});

		return rootView;
	}



	// Shows the overlay and, only if the video is playing, pauses it and saves the position. When
	// the video is already paused, stopPosition keeps its last value.
	public final void showControls(){
		playMark.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		favView.setVisibility(View.VISIBLE);
		commentView.setVisibility(View.VISIBLE);
		if(videoView != null && videoView.isPlaying()){
			videoView.pause();
			stopPosition = videoView.getCurrentPosition();  //得到当前播放位置 
		}  
	}

	@Override
	public void onPause(){  
		super.onPause(); 
		showControls();
		MyApplication.isDebugBuild();
	}  

	@Override
	public void onResume(){  
		super.onResume(); 
		MyApplication.isDebugBuild();
	}


	// Same text update as on the still-photo page, e.g. a commentTotal of 5 gives "5" before the
	// counter label. It is called from onCreateView and by PhotoFavoriteTask, and getActivity()
	// must be non-null once the views exist.
	public void bindPhoto(DigitalChannelPhoto photo){
		this.photo = photo;
		if(titleView != null){
			titleView.setText(this.photo.title);
		}
		if(favView != null){
			String favText = this.photo.favoriteTotal + getActivity().getString(R.string.photo_favorite_counter_title);
			FileUtils.getLanguage();
			favView.setText(favText);
		}
		if(commentView != null){
			String commentText = this.photo.commentTotal + getActivity().getString(R.string.photo_comment_counter_title);
			FileUtils.getLanguage();
			commentView.setText(commentText);
		}
	}
}
