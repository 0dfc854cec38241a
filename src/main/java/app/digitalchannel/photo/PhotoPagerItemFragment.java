/*
 * Shows one still photo as a page of the photo pager. The constructor with arguments hands in
 * config, the photo list, ids and flags. onCreate reads the page index from the "resId" argument,
 * and onCreateView inflates the views and wires the listeners. onActivityCreated then picks
 * photos[pagePosition], sizes the image, fills the texts and starts the network load. bindPhoto
 * refreshes the title and counters and is also called by PhotoFavoriteTask. Tapping the comment
 * count opens the comment web page and closes the pager, and tapping the image toggles the overlay
 * together with the pager's icons.
 */
package app.digitalchannel.photo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import app.util.AppUtils;
import app.model.DigitalChannelPhoto;
import app.model.School;
import app.database.CustFlagStore;
import app.data.queue.VolleyManager;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia.DigitalChannelPhotoViewPager;
import com.ralravik.eclassteacher.zenvetia.DigitalChannelWebviewFragment;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.TouchImageView;

import java.util.ArrayList;

/**
 * One pager page for a still photo. A config.schoolType of "K" shows the image at full height and puts
 * the title into commentView.
 */
@SuppressLint("ValidFragment")
public class PhotoPagerItemFragment extends Fragment{

	public MyApplication app;
	public TextView titleView, favView, commentView;
	public ImageView titleBackground;
	public TouchImageView image;
	public School config;
	public ArrayList<DigitalChannelPhoto> photos;
	/**
	 * Stays -1 unless the arguments carry "resId", and photos.get(-1) in onActivityCreated would
	 * then fail, so that argument is required.
	 */
	public int pagePosition;
	public DigitalChannelPhoto photo;
	public DigitalChannelPhotoViewPager pager;
	public CustFlagStore settings;
	/**
	 * Values 0, 1 and 2 become RecPhoto, AlbumPhoto and FavPhoto in the comment link; any other
	 * value leaves photoType empty.
	 */
	public int photoGroupType;
	public int teacherId;
	public int accountId;
	public boolean commentEnabled;
	/**
	 * This constructor leaves config, photos and settings null, so onActivityCreated and the touch
	 * listeners need the other one.
	 */
	public PhotoPagerItemFragment(){
	}

	/**
	 * settings is built from app here, so app must be set before the fragment is used.
	 */
	public PhotoPagerItemFragment(School config, MyApplication app, ArrayList<DigitalChannelPhoto> photos,int teacherId, int accountId,int photoGroupType,boolean commentEnabled){
		this.config = config;
		this.app = app;
		this.photos = photos;
		this.accountId=accountId;
		this.teacherId=teacherId;
		this.photoGroupType=photoGroupType;
		this.commentEnabled=commentEnabled;
		settings=new CustFlagStore(app);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		pagePosition = -1;
		Bundle args = getArguments();
		if(args != null){
			pagePosition = args.getInt("resId");
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// onCreateView has already run at this point, so image and the text views below are set.
		photo = photos.get(pagePosition);

		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// In "K" layout bindPhoto is not called here, and commentView shows the title instead of
		// the comment count; a later bindPhoto from PhotoFavoriteTask replaces that title with the
		// count.
		if(config.schoolType.equals("K")){
			image.getLayoutParams().height = height;
			titleView.setVisibility(View.GONE);
			favView.setVisibility(View.GONE);
			commentView.setText(photo.title);
		}
		else{
			// Outside "K" the image is 100 pixels shorter than the display, e.g. a display 1920
			// high gives 1820, which leaves room for the title bar.
			image.getLayoutParams().height = height - 100;
			bindPhoto(photo);
		}


		String tempTitle = photo.title;
		AppUtils.newStringBuilder("tempTitle is :").append(tempTitle).toString();
		MyApplication.isDebugBuild();

		String url = photo.filePath;

		// An empty filePath loads nothing. The image itself is fetched from config.intranetUrl +
		// filePath.
		if(url != null && !url.equals("")){
			image.setDefaultImageResId(R.drawable.icon_photo_album_loading);
			image.setImageUrl(config.intranetUrl + photo.filePath, VolleyManager.getInstance(app).imageLoader);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View rootView = inflater.inflate(R.layout.digital_channel_photo_pager_item, container, false);
		image = (TouchImageView)rootView.findViewById(R.id.iv_digital_channel_photo_pager_item);
		titleView = (TextView)rootView.findViewById(R.id.tv_digital_channel_photo_pager_title);
		favView = (TextView)rootView.findViewById(R.id.tv_digital_channel_photo_pager_fav);
		commentView = (TextView)rootView.findViewById(R.id.tv_digital_channel_photo_pager_comment);
		titleBackground = (ImageView)rootView.findViewById(R.id.iv_digital_channel_photo_title_transBG);
		commentView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event){
				if(commentEnabled){
					String photoType="";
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
					// The stored photoCommentUrl must already carry a query string, because every
					// appended parameter starts with "&".
					String commentUrl=settings.findUrl(teacherId, "photoCommentUrl");
					FileUtils.getLanguage();
					String url=commentUrl+"&photoID="+photo.photoId+"&parLang=zh_TW&photoType="+photoType;
					// Page position, album, ids and group type go to
					// DigitalChannelWebviewFragment, which is started as an activity. finish()
					// then closes the pager activity.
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
					getActivity().finish();
				}
				else{
					// With comments disabled only a message with one dismiss button is shown.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setPositiveButton(getString(R.string.photo_download_confirm), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					});
					alertDialog.setMessage(getActivity().getString(R.string.photo_disable_for_user));
					alertDialog.create().show();
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
			
		});
		image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// pager is taken from the host activity on the first tap, so the host must be a
				// DigitalChannelPhotoViewPager or the cast throws.
				if(pager == null){
					pager = (DigitalChannelPhotoViewPager)getActivity();
				}
				// The state follows titleBackground, and outside "K" the title flips with it.
				// INVISIBLE keeps their layout space, so the image does not shift.
				if(titleBackground.getVisibility() == View.VISIBLE){
					MyApplication.isDebugBuild();
					titleBackground.setVisibility(View.INVISIBLE);
					// In "K" layout the title, favourite and comment views keep the state set in onActivityCreated().
					if(!config.schoolType.equals("K")){
						titleView.setVisibility(View.INVISIBLE);
						favView.setVisibility(View.INVISIBLE);
						commentView.setVisibility(View.INVISIBLE);
					}
					pager.setIconsVisible(false);
				}
				else{
					MyApplication.isDebugBuild();
					titleBackground.setVisibility(View.VISIBLE);
					if(!config.schoolType.equals("K")){
						titleView.setVisibility(View.VISIBLE);
						favView.setVisibility(View.VISIBLE);
						commentView.setVisibility(View.VISIBLE);
					}
					pager.setIconsVisible(true);
				}

			}
		});
		return rootView;
	}

	/**
	 * Replaces the bound photo and writes each count before its label, e.g. a favoriteTotal of 3
	 * gives "3" followed by the counter text. The null checks let it run before onCreateView, but
	 * getActivity() must be non-null whenever favView or commentView is set.
	 */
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

// Photo Pager Item Fragment 結束
