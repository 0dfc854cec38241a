/*
 * Runs the favourite toggle for the pager's current photo off the main thread and then updates the
 * screen. doInBackground reads pager.likeResult: with 1 it deletes the photo's type entry for the
 * teacher and inserts a FavPhoto row through the DAO's raw database handle; otherwise it only
 * deletes. onPostExecute runs on the main thread, picks the like icon by the same flag and rebinds
 * the current photo into the fragment at pager.position. Both steps read position, photoList and
 * likeResult at their own time, so a change in between makes them act on different photos.
 */
package app.digitalchannel.photo;

import android.os.AsyncTask;

import app.database.PhotoDao;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia.DigitalChannelPhotoViewPager;
import com.ralravik.eclassteacher.zenvetia.DigitalChannelPhotoViewPager.PhotoPagerHolder;
import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Saves or clears the FavPhoto mark for the photo at pager.position, then refreshes the like
 * icon and that page's fragment.
 */
public class PhotoFavoriteTask extends AsyncTask<String, Void, String>{
	public final PhotoPagerHolder pagerHolder;
	public PhotoFavoriteTask(PhotoPagerHolder pagerHolder){
		this.pagerHolder = pagerHolder;
	}
	@Override
	public String doInBackground(String... param){
		DigitalChannelPhotoViewPager pager = this.pagerHolder.pager;
		// A likeResult of 1 saves the favourite; any other value clears it.
		if(pager.likeResult==1){
			PhotoDao photoDao = pager.digitalChannelDao;
			String sql = "Insert into digital_channel_photo_type(PhotoID,photoType,AppTeacherID) values("+pager.photoList.get(pager.position).photoId + ",'FavPhoto'," + pager.teacherId + ")";
			photoDao.deletePhotoType(pager.teacherId, pager.photoList.get(pager.position).photoId);
			// The insert goes through photoDao.db directly rather than a DAO method, so
			// openDatabase must come before execSQL and closeDatabase after it.
			photoDao.openDatabase(photoDao.dbKey);
			MyApplication.isDebugBuild();
			photoDao.db.execSQL(sql);
			photoDao.closeDatabase();
		}
		else{
			pager.digitalChannelDao.deletePhotoType(pager.teacherId, pager.photoList.get(pager.position).photoId);
		}
		return null;
	}
	@Override
	public void onPostExecute(String result){
		super.onPostExecute(result);
		DigitalChannelPhotoViewPager pager = this.pagerHolder.pager;
		// The grey star is shown once a favourite is saved, the plain like icon once it is
		// cleared.
		if(pager.likeResult==1){
			DigitalChannelPhotoViewPager.getLikeView(pager).setImageResource(R.drawable.icon_photo_album_star_grey);
		}
		else{
			DigitalChannelPhotoViewPager.getLikeView(pager).setImageResource(R.drawable.icon_photo_album_like);
		}
		// The item at position is cast by mediaType. "Video" pages must be VideoPlayFragment
		// and all others PhotoPagerItemFragment, or the cast throws ClassCastException.
		if(pagerHolder.pager.currentPhoto.style.equals("Video")){
			((VideoPlayFragment)pagerHolder.pager.adapter.instantiateItem(pagerHolder.pager.viewPager, pagerHolder.pager.position)).bindPhoto(pagerHolder.pager.currentPhoto);
		}
		else{
			((PhotoPagerItemFragment)pagerHolder.pager.adapter.instantiateItem(pagerHolder.pager.viewPager, pagerHolder.pager.position)).bindPhoto(pagerHolder.pager.currentPhoto);
		}
	}
}
