/*
 * Applies the reply to a photo like toggle. It decrypts the response and writes the new favorite
 * and comment totals into each stored row returned for the photo. It then adds a copy of the photo
 * to the teacher's favorite album when the like is set, or hides the found copy when the like is
 * withdrawn. After that, the PhotoViewFragment listener shows the like state and counts and sets
 * the activity result to 1. An error reply, a non-"Y" result or a JSON failure instead clears the
 * listener's state.
 */
package app.zenvetia.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Album;
import app.model.Photo;

public class PhotoFavoriteCallback implements com.android.volley.Response.Listener
{
    public final ZenveTiaController controller;
    /**
     * The photo the toggle was sent for; its fields seed the favorite-album copy.
     */
    public final Photo photo;

    public PhotoFavoriteCallback(ZenveTiaController controller, Photo photo)
    {
        this.controller = controller;
        this.photo = photo;
    }

    @Override
    public void onResponse(Object response)
    {
        JSONObject response2 = (JSONObject) response;
        JSONObject decrypted = ZenveTiaController.getApiClient(controller).decryptResponse(response2);

        try
        {
            if(decrypted.getString("ReturnResult").equals("Y"))
            {
                JSONObject result = decrypted.getJSONObject("Result");
                if(result.has("Error"))
                {
                    if(controller.photoListener != null)
                    {
                        ((PhotoViewFragment)controller.photoListener).clearState();
                    }

                    return;
                }

                JSONObject photoInfo = result.getJSONObject("PhotoInfo");
                // Totals arrive as strings and are parsed as ints. A non-numeric value throws
                // NumberFormatException rather than JSONException.
                int favoriteTotal = Integer.valueOf(photoInfo.getString("FavoriteTotal")).intValue();
                int commentTotal = Integer.valueOf(photoInfo.getString("CommentTotal")).intValue();

                // The same server photoId can sit in several albums, so each returned row gets the
                // new totals.
                for(Photo storedPhoto : controller.database.getPhotosByPhotoId(photo.photoId, controller.accountInfo.studentId))
                {
                    storedPhoto.setFavoriteTotal(favoriteTotal);
                    storedPhoto.setCommentTotal(commentTotal);
                    controller.database.updatePhoto(storedPhoto);
                }

                boolean liked = false;
                // Any LikeResult other than 1 counts as not liked.
                if(result.getInt("LikeResult") == 1)
                {
                    liked = true;
                }

                if(liked)
                {
                    // 在「最愛」相簿中加入此相片的副本
                    Album favoriteAlbum = controller.database.getFavoriteAlbum(controller.accountInfo.studentId);
                    // The copy keeps the photo's other fields but takes the fresh totals and the
                    // favorite album's local id.
                    Photo favoriteCopy = new Photo(photo.photoId, photo.canComment, photo.canFavorite, commentTotal, photo.date, favoriteTotal, photo.filePath, false, photo.orderIndex, photo.originalFilePath, photo.photoDescription, photo.title, photo.type, photo.viewTotal, favoriteAlbum.appAlbumId, photo.appTeacherId);
                    controller.database.insertPhoto(favoriteCopy);
                }
                else
                {
                    // Withdrawing the like hides the row findPhoto returns rather than deleting
                    // it; nothing changes if no row is found.
                    Photo favoriteCopy = controller.database.findPhoto(photo.photoId, controller.accountInfo.studentId);
                    if(favoriteCopy != null)
                    {
                        favoriteCopy.hideInAlbum = true;
                        controller.database.updatePhoto(favoriteCopy);
                    }
                }

                if(controller.photoListener != null)
                {
                    PhotoViewFragment fragment = (PhotoViewFragment)controller.photoListener;
                    fragment.setFavorite(liked);
                    fragment.updateCounts(favoriteTotal, commentTotal);
                    // Result code 1 is the value PhotoGridFragment.onActivityResult checks before
                    // updating tabs or passing the result up.
                    fragment.getActivity().setResult(1);
                }
            }
            else if(controller.photoListener != null)
            {
                ((PhotoViewFragment)controller.photoListener).clearState();
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            if(controller.photoListener != null)
            {
                ((PhotoViewFragment)controller.photoListener).clearState();
            }

        }
    }
}
