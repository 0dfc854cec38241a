/*
 * Shows a teacher's digital channel photos and videos full screen, one per page, with like,
 * comment, download and info icons. onCreate reads the account, teacher, album and photo group
 * from the intent extras, loads the photo list and album rows from the database, and can overwrite
 * the opening photo's counts. It then calls initViews, which sets up the icons and a
 * PhotoPagerAdapter over photoList. As the user swipes, the page listener pauses a video on the
 * page being left, moves position and currentPhoto, and calls updateIcons to recompute canComment.
 * The click handler and the like response then work on currentPhoto and canComment.
 */
package com.ralravik.eclassteacher.zenvetia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.digitalchannel.photo.PhotoFavoriteTask;
import app.digitalchannel.photo.PhotoPagerItemFragment;
import app.digitalchannel.photo.VideoPlayFragment;
import app.model.DigitalChannelPhoto;
import app.model.LeaveRecord;
import app.model.ScoreEntry;
import app.model.StudentProfile;
import app.model.School;
import app.database.AccountDao;
import app.database.CustFlagStore;
import app.database.PhotoDao;
import app.database.TeacherDao;
import app.image.ImageUtil;
import app.api.request.EClassRequestBuilder;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DigitalChannelPhotoViewPager extends FragmentActivity implements View.OnClickListener {

	public MyApplication app;
	public AccountDao accountDao;
	public TeacherDao teacherDao;
	public PhotoDao digitalChannelDao;
	public EClassRequestBuilder requestBuilder;
	public PhotoPagerAdapter adapter;

	public AlertDialog dialog;
	public ImageUtil photoDownloader;
	/**
	 * Page index equals list index: position, the adapter and the like response all index into
	 * this list, and it is static like photoGroupType.
	 */
	public static ArrayList<DigitalChannelPhoto> photoList;
	public CustFlagStore serverUrlDao;
	
	/**
	 * position is the index of the page on screen; it starts from the "extra_image" extra and only
	 * onPageScrolled moves it.
	 */
	public int teacherId, albumId, position;
	/**
	 * Group types 0, 1 and 2 map to photoType RecPhoto, AlbumPhoto and FavPhoto in onCreate;
	 * static so the static adapter's getItem can pass it to each fragment.
	 */
	public static int photoGroupType;
	public String photoType;

	public ViewPager viewPager;
	public LeaveRecord accountInfo;
	public School serverConfig;
	public StudentProfile teacherInfo;
	public int accountId;
	public DigitalChannelPhoto currentPhoto;
	/**
	 * Recomputed by updateIcons for the current photo; gates the like and comment clicks and is
	 * handed to the adapter and fragments.
	 */
	public boolean canComment;
	/**
	 * Holds the last LikeResult from a like response; 0 or 1 starts PhotoFavoriteTask.
	 */
	public int likeResult;
	public ImageView likeIcon;
	public ImageView commentIcon;
	public ImageView downloadIcon;
	public ImageView infoIcon;
	/**
	 * First row of the album query in onCreate; for photo types other than RecPhoto its score
	 * decides canComment, and null counts as enabled.
	 */
	public ScoreEntry currentAlbum;
	
	@TargetApi(21)
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The pages hold the album only from the adapter's getItem, so none is restored: the
		// adapter makes each page again (see PhotoPagerAdapter.restoreState).
		super.onCreate(null);
		setContentView(R.layout.digital_channel_photo_view_pager);

	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    setTaskDescription(FileUtils.getTaskDescription());
	        	
		app = (MyApplication) getApplicationContext();
		accountDao = new AccountDao(app);
		teacherDao = new TeacherDao(app);
		digitalChannelDao = new PhotoDao(app);
		serverUrlDao = new CustFlagStore(app);
		requestBuilder = new EClassRequestBuilder();
		
		Bundle b = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so this and the other ids default to 0.
		accountId = b.getInt("AppAccountID");
		
		// Without a PhotoGroupType extra the pager shows album photos (group 1).
		photoGroupType = 1;
		if (b.containsKey("PhotoGroupType")) 
		{
			photoGroupType = b.getInt("PhotoGroupType");
		}
		String logMessage = "targetGroupType is:" + photoGroupType;
		switch (photoGroupType)
		{
		case 0:
			photoType = "RecPhoto";
			break;
		case 1:
			photoType = "AlbumPhoto";
			break;
		case 2:
			photoType = "FavPhoto";
			break;
		default:
			break;
		}
		albumId = b.getInt("AlbumID");
		teacherId = b.getInt("AppTeacherID");

		accountInfo = accountDao.getAccount(accountId);
		teacherInfo = teacherDao.getTeacherByAccountId(teacherId);
		// The school settings, whose intranetUrl and schoolType are used later, are looked up by
		// the account's endDate value.
		serverConfig = accountDao.getSchoolByCode(accountInfo.endDate);
		photoList = digitalChannelDao.getPhotos(teacherId, albumId, photoType);

		// Load the albums of this teacher (restricted to the current album unless it is -1)
		ArrayList tempAlbumList = new ArrayList<>();
		digitalChannelDao.openDatabase(digitalChannelDao.dbKey);
		// An albumId of -1 selects every album of the teacher; e.g. albumId 5 appends " AND
		// AlbumID = 5". The ascending order makes the first row the lowest
		// AppDigitalChannelAlbumID.
		String albumSql = "Select * from digital_channel_album where AppTeacherID =" + teacherId
				+ (albumId != -1 ? " AND AlbumID = " + albumId : "") + " ORDER BY AppDigitalChannelAlbumID asc";
		net.sqlcipher.Cursor albumCursor = digitalChannelDao.db.rawQuery(albumSql, null);
		if (albumCursor.moveToFirst())
		{
			do {
				int appAlbumId = albumCursor.getInt(albumCursor.getColumnIndex("AppDigitalChannelAlbumID"));
				int rowAlbumId = albumCursor.getInt(albumCursor.getColumnIndex("AlbumID"));
				String coverPhotoPath = albumCursor.getString(albumCursor.getColumnIndex("CoverPhotoPath"));
				String dateInput = albumCursor.getString(albumCursor.getColumnIndex("DateInput"));
				String description = albumCursor.getString(albumCursor.getColumnIndex("Description"));
				int numOfPhoto = albumCursor.getInt(albumCursor.getColumnIndex("NumOfPhoto"));
				String title = albumCursor.getString(albumCursor.getColumnIndex("Title"));
				int isUserReadable = albumCursor.getInt(albumCursor.getColumnIndex("IsUserReadable"));
				tempAlbumList.add(new ScoreEntry(appAlbumId, rowAlbumId, null, coverPhotoPath, dateInput, description, numOfPhoto, title, teacherId, isUserReadable));
			} while (albumCursor.moveToNext());
		}
		// The cursor is closed before closeDatabase so it is not read from a closed database.
		albumCursor.close();
		digitalChannelDao.closeDatabase();
		// Only the first row is kept; with no rows currentAlbum stays null.
		if (tempAlbumList.size() > 0) currentAlbum = (ScoreEntry) tempAlbumList.get(0);

		position = b.getInt("extra_image");

    	currentPhoto = photoList.get(position);
    	// Only when all three counts are passed are they written to the opening photo, stored
    	// through updatePhotoCounts and put back at the same index.
    	if (b.containsKey("CommentTotal") && b.containsKey("FavoriteTotal") && b.containsKey("ViewTotal"))
    	{
    		int cmtToRefresh = b.getInt("CommentTotal");
    		int favToRefresh = b.getInt("FavoriteTotal");
    		int viewToRefresh = b.getInt("ViewTotal");

    		currentPhoto.commentTotal = cmtToRefresh;
    		currentPhoto.favoriteTotal = favToRefresh;
    		currentPhoto.viewTotal = viewToRefresh;
    		
    		digitalChannelDao.updatePhotoCounts(currentPhoto);
    		photoList.set(position, currentPhoto);
    	}

		// initViews comes last because updateIcons reads currentPhoto and photoType set above.
		initViews();
	}
	
	public final void initViews() 
	{
		likeIcon = (ImageView) findViewById(R.id.iv_digital_channel_photo_pager_like);
		commentIcon = (ImageView) findViewById(R.id.iv_digital_channel_photo_pager_comment);
		downloadIcon = (ImageView) findViewById(R.id.iv_digital_channel_photo_pager_download);
		infoIcon = (ImageView) findViewById(R.id.iv_digital_channel_photo_pager_information);
		// updateIcons runs before the adapter is built so the canComment given to the adapter
		// matches the opening photo.
		updateIcons();

    	// The adapter keeps this canComment value; later changes reach fragments only through the
    	// RecPhoto branch of the page listener.
    	adapter = new PhotoPagerAdapter(getSupportFragmentManager(), photoList, serverConfig, app, teacherId, accountId, canComment);
		viewPager = (ViewPager) findViewById(R.id.digital_channel_pager);
		
    	// For a school type of "K" all four icons are hidden and get no listener, so onClick is
    	// never reached.
    	if (serverConfig.schoolType.equals("K"))
    	{
			likeIcon.setVisibility(View.GONE);
			commentIcon.setVisibility(View.GONE);
			downloadIcon.setVisibility(View.GONE);
			infoIcon.setVisibility(View.GONE);
    	}
    	else
    	{
	    	likeIcon.setOnClickListener(this);
	    	commentIcon.setOnClickListener(this);
	    	downloadIcon.setOnClickListener(this);
	    	infoIcon.setOnClickListener(this);
    	}

    	viewPager.setAdapter(adapter);
    	
    	// setCurrentItem comes after setAdapter so the pager opens on the photo from
    	// "extra_image".
    	viewPager.setCurrentItem(position);
    	// The page change is detected in onPageScrolled, whose index is the leftmost visible page.
    	// A backward swipe therefore switches as soon as dragging starts, and a forward swipe
    	// switches only when the next page has settled.
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    		
    		public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) 
    		{
    			String temp = "onPageScrolled position is:" + i;
    			MyApplication.isDebugBuild();
    			if (position != i)
    			{
    				setIconsVisible(true);

        			// position still names the page being left; if it holds a video, playback is
        			// paused and stopPosition reset to 0. instantiateItem returns that page's
        			// existing fragment.
        			DigitalChannelPhoto curDigitalChannelPhoto = photoList.get(position);
        			String temp3 = "curDigitalChannelPhoto style is:" + curDigitalChannelPhoto.style;
        			if (curDigitalChannelPhoto.style.equals("Video")) 
        			{
        				VideoPlayFragment curFragment = (VideoPlayFragment) adapter.instantiateItem(viewPager, position);
        				if (curFragment != null && curFragment.videoView != null)
        				{
        					curFragment.videoView.pause();
        					curFragment.stopPosition = 0;
        				} 
        			}
        			// position must move before currentPhoto and updateIcons read it.
        			position = i; // update position
        			currentPhoto = photoList.get(position);
        			updateIcons();

    				// For RecPhoto, the new canComment is pushed into the new page's fragment,
    				// cast by style in the same way getItem chose its class.
    				if (photoType.equals("RecPhoto"))
    				{
	        			if (currentPhoto.style.equals("Video"))
	        			{
	        				((VideoPlayFragment) adapter.instantiateItem(viewPager, position)).commentEnabled = canComment;
	        			}
	        			else
	        			{
	        				((PhotoPagerItemFragment) adapter.instantiateItem(viewPager, position)).commentEnabled = canComment;
	        			}
    				}
    			}
    		}
    		public void onPageSelected(int i) 
    		{
    			
    		}
    		public void onPageScrollStateChanged(int i) 
    		{
    			
    		}
    	});
	}

    /**
     * Tab 1 opens the comment page and tab 3 the info page, each using a URL stored per teacher in
     * CustFlagStore. Any other tab leaves serverUrl empty.
     */
    public void openWebView(int tab) 
    {
    	String serverUrl = "";
		if (tab == 1) 
		{
			serverUrl = serverUrlDao.findUrl(teacherId, "photoCommentUrl");
		}
		else if (tab == 3) 
		{
			serverUrl = serverUrlDao.findUrl(teacherId, "photoInforUrl");
		}
		
		FileUtils.getLanguage();
		String paL = "zh_TW";
		// E.g. photoId 42 in AlbumPhoto gives serverUrl +
		// "&photoID=42&parLang=zh_TW&photoType=AlbumPhoto"; parLang is always zh_TW.
		String webUrl = serverUrl + "&photoID="+ currentPhoto.photoId +"&parLang=" + paL + "&photoType=" + photoType;

		MyApplication.isDebugBuild();
		
		// The bundle repeats the extras onCreate reads, plus PagePosition, with AlbumID taken from
		// the current photo.
		Bundle b = new Bundle();
		b.putInt("PagePosition", position);
		b.putInt("AlbumID", currentPhoto.albumId);
		b.putInt("AppTeacherID", teacherId);
		b.putInt("AppAccountID", accountId);
		b.putInt("PhotoGroupType", photoGroupType);
		b.putString("URL", webUrl);

		Intent i = new Intent(this, DigitalChannelWebviewFragment.class);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
		// The pager finishes after starting the web view, so it is not left on the back stack.
		finish();
    }
    
    /**
     * Saves the current photo into the image folder, named after its title with the extension
     * taken after the last dot of filePath. E.g. title "Trip" and filePath "/a/b/pic.JPG" give
     * "<image dir>/Trip.JPG". The source URL comes from encodeUrlPath, and the download runs on an
     * AsyncTask.
     */
    public void downloadPhoto() throws UnsupportedEncodingException
    {
    	final String filePath = currentPhoto.filePath;
    	final Boolean isOriginal = true;
        photoDownloader = new ImageUtil();
        final File folder = ImageUtil.getImageDir(this);
        String fileNamePrefix = currentPhoto.title;
        // With no dot in filePath, lastIndexOf gives -1 and the whole path becomes the extension.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        final String fileFullPath = folder.getAbsolutePath() + "/" + fileNamePrefix + "." + extension;
        
        String temp2 = "downLoadPhotoHandler fileFullPath is:" + fileFullPath;
        MyApplication.isDebugBuild();
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... arg0) {
				// Returns null on success or the error text on IOException; onPostExecute shows
				// the text, or the end message when it is null.
				try {
					photoDownloader.downloadImage(encodeUrlPath(filePath), fileFullPath, app);
				} catch (IOException e) {
					e.printStackTrace();
					return getString(R.string.photo_download_error);
				}
				return null;
			}

			protected void onPreExecute() {
				showMessage(getString(R.string.photo_download_start));
				MyApplication.isDebugBuild();
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					showMessage(result);
				} else {
					showMessage(getString(R.string.photo_download_end));
				}
				MyApplication.isDebugBuild();
			}
			
		};
		
		task.execute();
    }
    
	/**
	 * Posts a like for the current photo to intranetUrl + "eclassappapi/index.php", using the
	 * teacher's grade and the account's session id.
	 */
	public void likePhoto()
	{
		
		String server = serverConfig.intranetUrl + "eclassappapi/index.php";
		JSONObject request = requestBuilder.digitalChannelPhotoLikeRequest(teacherInfo.grade, MyApplication.getSessionId(accountId, getApplicationContext()), currentPhoto.photoId);
		// The photo and index are captured now, so a response that arrives after a swipe still
		// updates the photo that was liked.
		final DigitalChannelPhoto likedPhoto = currentPhoto;
		final int likedPosition = position;
		
		Response.Listener r = new PhotoPagerHolder() 
		{
			public void onResponse(Object paramObject) 
			{
				JSONObject response = (JSONObject) paramObject;
				String temp = "response is:" + response;
				MyApplication.isDebugBuild();
				
				try {
					// Only a ReturnResult of "Y" with no Error key is used. The photo is rebuilt
					// from PhotoInfo, keeping the local id and teacherId, then its counts are
					// stored and it replaces the list entry.
					if (response.getString("ReturnResult").equals("Y"))
					{
						JSONObject tResult = response.getJSONObject("Result");
						if (!tResult.has("Error"))
						{
							JSONObject tempPhotoInfo = tResult.getJSONObject("PhotoInfo");
							
							DigitalChannelPhoto updatedPhoto = new DigitalChannelPhoto(likedPhoto.id, tempPhotoInfo.getInt("AlbumID"), tempPhotoInfo.getInt("CommentTotal"), tempPhotoInfo.getInt("FavoriteTotal"), tempPhotoInfo.getString("FilePath"), tempPhotoInfo.getString("OriginalFilePath"), tempPhotoInfo.getString("Description"), tempPhotoInfo.getInt("PhotoID"), tempPhotoInfo.getString("Type"), tempPhotoInfo.getString("Title"), tempPhotoInfo.getInt("ViewTotal"), teacherId);
							digitalChannelDao.updatePhotoCounts(updatedPhoto);
							photoList.set(likedPosition, updatedPhoto);
							// Reference comparison: currentPhoto is swapped only if the user is
							// still on the liked photo.
							if (currentPhoto == likedPhoto)
							{
								currentPhoto = updatedPhoto;
							}
							likeResult = tResult.getInt("LikeResult");
							// Any other LikeResult value leaves the favourite state as it was; a
							// JSONException is only printed.
							if (likeResult == 1 || likeResult == 0)
							{
								PhotoFavoriteTask eclassTask = new PhotoFavoriteTask(this);
								eclassTask.execute();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener er = new Response.ErrorListener() 
		{
			// Network errors are ignored, so a failed like shows no message.
			public void onErrorResponse(VolleyError paramBaseException) { }
		};
		
		JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, server, request, r, er);
		// Volley's DefaultRetryPolicy takes a 20000 ms timeout, 1 retry and a backoff of 1.0, so
		// the retry waits up to 40000 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		app.getRequestQueue().add(stringRequest);
	}
	
	/**
	 * The like response listener. PhotoFavoriteTask reaches this activity through its pager field.
	 */
	public abstract class PhotoPagerHolder implements Response.Listener
	{
		/**
		 * The outer activity captured when the listener is created.
		 */
		public final DigitalChannelPhotoViewPager pager = DigitalChannelPhotoViewPager.this;
	}

	/**
	 * Returns the pager's current likeIcon; initViews replaces it after a configuration change.
	 */
	public static ImageView getLikeView(DigitalChannelPhotoViewPager pager)
	{
		return pager.likeIcon;
	}

    /**
     * For RecPhoto, like and comment are enabled if any row for the photo's album has
     * IsUserReadable 1. For the other types they are disabled only when currentAlbum exists and
     * its score is not 1. When enabled, the star shows if getPhotoTypeIds for FavPhoto gives a
     * non-empty result, otherwise the like icon. The download icon is greyed for videos.
     */
    public void updateIcons()
    {
		boolean isEnabled = false;
		if (photoType.equals("RecPhoto"))
		{
			digitalChannelDao.openDatabase(digitalChannelDao.dbKey);
	        String sql5 = "Select * from digital_channel_album where AppTeacherID =" + teacherId + " AND AlbumID = " + currentPhoto.albumId;
	        String temp5 = "sql is:" + sql5;
	        MyApplication.isDebugBuild();
	        Cursor cur5 = digitalChannelDao.db.rawQuery(sql5, null);
	        if (cur5.moveToFirst())
	        {
	        	do {
					if (cur5.getInt(cur5.getColumnIndex("IsUserReadable")) == 1)
					{
						isEnabled = true;
					}
				} while (cur5.moveToNext());
	        }
	        cur5.close();
	        digitalChannelDao.closeDatabase();

			if (isEnabled)
			{
		        if (!digitalChannelDao.getPhotoTypeIds(teacherId, "FavPhoto", currentPhoto.photoId).equals(""))
		        {
		        	likeIcon.setImageResource(R.drawable.icon_photo_album_star_grey);
		        }
		        else
		        {
		        	likeIcon.setImageResource(R.drawable.icon_photo_album_like);
		        }
		        
		        commentIcon.setImageResource(R.drawable.icon_photo_album_comment);
		        canComment = true;
			}
			else
			{
	        	likeIcon.setImageResource(R.drawable.icon_photo_album_star_grey);
	        	commentIcon.setImageResource(R.drawable.icon_photo_album_comment_grey);
		        canComment = false;
			}
		}
		else
		{
			if (currentAlbum != null && currentAlbum.score != 1)
			{
	        	likeIcon.setImageResource(R.drawable.icon_photo_album_star_grey);
	        	commentIcon.setImageResource(R.drawable.icon_photo_album_comment_grey);
		        canComment = false;
			}
			else
			{
		        if (!digitalChannelDao.getPhotoTypeIds(teacherId, "FavPhoto", currentPhoto.photoId).equals(""))
		        {
		        	likeIcon.setImageResource(R.drawable.icon_photo_album_star_grey);
		        }
		        else
		        {
		        	likeIcon.setImageResource(R.drawable.icon_photo_album_like);
		        }
		        
		        commentIcon.setImageResource(R.drawable.icon_photo_album_comment);
		        canComment = true;
			}
		}

		if (currentPhoto.style.equals("Video")) 
		{
			downloadIcon.setImageResource(R.drawable.icon_photo_album_download_grey);
		}
		else
		{
			downloadIcon.setImageResource(R.drawable.icon_photo_album_download);
		}
    }
	
    public void setIconsVisible(boolean isVisible) {
    	// INVISIBLE keeps the icons' layout space, unlike the GONE used for "K" schools.
    	int visibility = View.INVISIBLE;
    	if (isVisible) {
    		visibility = View.VISIBLE;
    	}

		likeIcon.setVisibility(visibility);
		commentIcon.setVisibility(visibility);
		downloadIcon.setVisibility(visibility);
		infoIcon.setVisibility(visibility);
	}

	@Override
	public void onBackPressed()
	{
		// Back clears DigitalChannelCache and sets the session cookie before finishing;
		// super.onBackPressed is not called.
		DigitalChannelCache.clear();
		MyApplication.isDebugBuild();

		app.setSessionCookie("digital_channel_photo_connetion");
		
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	     // The layout is inflated again and initViews rebuilds the icons, a new adapter and the
	     // page listener at the current position.
	     super.onConfigurationChanged(newConfig);
         
	     setContentView(R.layout.digital_channel_photo_view_pager);
	     
	     initViews();
	}
	
	/**
	 * Builds a new fragment whenever the pager asks for a page. Videos get a VideoPlayFragment
	 * with the index in its constructor; other styles get a PhotoPagerItemFragment with the index
	 * in its "resId" argument. Both get the shared list, the school settings and the canComment
	 * given at construction.
	 */
	public static class PhotoPagerAdapter extends FragmentStatePagerAdapter 
	{
		public ArrayList<DigitalChannelPhoto> photos;
		public School config;
		public MyApplication app;
        public boolean canComment;
		public int teacherId;
		public int accountId;

		public Fragment getItem(int position) 
		{
			if (photos.get(position).style.equals("Video")) {
				
				String temp = "getItem position is" + position;
				MyApplication.isDebugBuild();
				
				return new VideoPlayFragment(app, photos, position, config, teacherId, accountId, photoGroupType, canComment);
			} 
			else 
			{
				Fragment f = new PhotoPagerItemFragment(config, app, photos, teacherId, accountId, photoGroupType, canComment);
				Bundle args = new Bundle();
				args.putInt("resId", position);
				f.setArguments(args);
				return f;
			}
		}
		
		public int getCount() 
		{
			// One page per list entry; list changes from the like response keep the count, since
			// they replace entries.
			return photos.size();
		}

		// The pages saved with the pager are not restored (see onCreate).
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public PhotoPagerAdapter(FragmentManager fm,
				ArrayList<DigitalChannelPhoto> photos, School config, MyApplication app, int teacherId, int accountId, boolean canComment) 
		{
			super(fm);
			this.photos = photos;
			this.config = config;
			this.app = app;
			this.teacherId = teacherId;
			this.accountId = accountId;
			this.canComment = canComment;
		}
	}
	

	public String encodeUrlPath(String url) {

		// Each non-empty segment is URL-encoded and the slashes are kept, e.g. "/photos/my
		// pic.jpg" becomes "/photos/my%20pic.jpg", then serverConfig.intranetUrl is prefixed. String.split
		// drops trailing empty segments, so a trailing "/" is not kept.
		String[] pathSegment = url.split("/");
		String safeUrl = "";
		for (int i = 0; i < pathSegment.length; i++) {
			String originalSegment = pathSegment[i];

			if (!originalSegment.equals("")) {
				// URLEncoder form-encodes spaces as "+", which in a path stays a literal plus, so
				// they become %20.
				safeUrl += URLEncoder.encode(originalSegment).replace("+", "%20");
			}

			// A slash follows every segment but the last; a leading "/" survives because the empty
			// first segment still gets its slash.
			if (i < pathSegment.length - 1) {
				safeUrl += "/";
			}
		}

		String temp = "safeUrl is:" + serverConfig.intranetUrl + safeUrl;
		MyApplication.isDebugBuild();
		return serverConfig.intranetUrl + safeUrl;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Like and comment need canComment, info always opens, and download is refused for videos
		// with a message.
		switch (v.getId()) {
		case R.id.iv_digital_channel_photo_pager_like:
			MyApplication.isDebugBuild();
			if (canComment) {
				likePhoto();
			}
			else {
				showMessage(getString(R.string.photo_disable_for_user));
			}
			break;
		case R.id.iv_digital_channel_photo_pager_comment:
			MyApplication.isDebugBuild();
			if (canComment) {
				openWebView(1);
			}
			else {
				showMessage(getString(R.string.photo_disable_for_user));
			}
			break;
		case R.id.iv_digital_channel_photo_pager_information:
			MyApplication.isDebugBuild();
			openWebView(3);
			break;
		case R.id.iv_digital_channel_photo_pager_download:
			MyApplication.isDebugBuild();
			if (!currentPhoto.style.equals("Video"))
			{
				try {
					downloadPhoto();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					showMessage(getString(R.string.photo_download_error));
				}
			}
			else
			{
				showMessage(getString(R.string.video_cannot_download));
			}
			break;
		default:
			break;
		}
	}

    /**
     * Shows one message with a confirm button. A dialog that is still open is dismissed first, so
     * e.g. the download end message replaces the start message.
     */
    public void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set up the button
        builder.setPositiveButton(getString(R.string.photo_download_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.setMessage(message);
        if (dialog != null && dialog.isShowing())
        {
        	dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }        	
}
