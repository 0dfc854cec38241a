/*
 * Shows one cached photo or video on a full page with a title, a favorite and comment count line,
 * favorite and comment buttons, and an overflow menu for download and more info. onCreate reads
 * the ids from the arguments, loads the cached records, and builds a ZenveTiaController that holds
 * this fragment as its PhotoListener. onCreateView then wires the views, applying per-photo and
 * server flags. For videos, onStart builds an ExoPlayer. Pausing, stopping or hiding the page
 * releases that player after saving its window and position, and onSaveInstanceState also stores
 * them.
 */
package app.zenvetia.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.queue.VolleyManager;
import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.download.DownloadReceiver;
import app.image.ImageUtil;
import app.model.LeaveRecord;
import app.model.Photo;
import app.model.StudentProfile;
import app.model.School;

import androidx.appcompat.widget.PopupMenu;
import app.util.FileUtils;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia2.DC2CommentActivity;
import com.ralravik.eclassteacher.zenvetia2.DC2MoreInfoActivity;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.TouchImageView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.IOException;

public class PhotoViewFragment extends Fragment implements ZenveTiaController.PhotoListener
{
    public Photo photoItem;
    /**
     * Set by the video controller's visibility listener. While it is true, PlayerEventListener
     * hides the info bar and overflow icon after every state change.
     */
    public boolean controlsVisible = true;
    /**
     * Set in onCreateView from the ZenveTiaEnable teacher flag. On "K" servers it gates the
     * subtitle, both buttons and the more info item, and it always gates view count reporting.
     */
    public boolean zenveTiaEnabled;
    public TouchImageView photoView;
    public RelativeLayout photoInfoLayout;
    public TextView titleView;
    public TextView subtitleView;
    public RelativeLayout favoriteButtonLayout;
    public RelativeLayout commentButtonLayout;
    public ImageView favoriteImageView;
    public TextView favoriteTextView;
    public ImageView moreImageView;
    public ImageView playButtonView;
    public MyApplication app;
    public AlbumPhotoDatabase dataStore;
    public ImageLoader requestQueue;
    public School serverConfig;
    public StudentProfile teacherInfo;
    /**
     * Read from the arguments in onCreate, with -1 when a key is absent. They stay 0 when there
     * are no arguments at all.
     */
    public int photoId, accountId, teacherId;
    public CustFlagStore settingsHelper;
    /**
     * Raw value of the KIS_DisableRightClick flag. Only exactly "1" hides the overflow icon.
     */
    public String rightClickDisabled;

    public ExoPlayer player;
    /**
     * -1 means no saved position, so the next player starts from the media's default position.
     */
    public int windowIndex = -1;
    // unset playback position
    public long playbackPosition = -9223372036854775807L;
    public PlayerView videoView;

    public ZenveTiaController presenter;

    public void clearState()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // savePlaybackState runs first so the bundle gets the live player position. With no
        // player, it keeps whatever the last release stored.
        savePlaybackState();
        outState.putInt("window", windowIndex);
        outState.putLong("position", playbackPosition);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the visible page pauses the view and frees the player. The position is saved
        // first, so coming back resumes there.
        if(!isVisibleToUser) {
            if (videoView != null) {
                videoView.onPause();
            }

            releasePlayer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restored instance resumes from the saved window and position. Otherwise the unset
        // markers are reset.
        if(savedInstanceState != null) {
            this.windowIndex = savedInstanceState.getInt("window");
            this.playbackPosition = savedInstanceState.getLong("position");
        } else {
            windowIndex = -1;
            playbackPosition = -9223372036854775807L;
        }

        Bundle bundle = this.getArguments();
        // Without arguments the ids stay 0, not -1, so the photo lookup below still runs, with id
        // 0.
        if(bundle != null) {
            photoId = bundle.getInt("AppPhotoID", -1);
            accountId = bundle.getInt("AppAccountID", -1);
            teacherId = bundle.getInt("AppTeacherID", -1);
        }

        app = (MyApplication) getActivity().getApplicationContext();

        AccountDao accountDao = new AccountDao(getActivity());
        TeacherDao teacherDao = new TeacherDao(getActivity());
        dataStore = new AlbumPhotoDatabase(getActivity());

        VolleyManager volleyManager = VolleyManager.getInstance(app);
        requestQueue = volleyManager.imageLoader;

        // account must exist for accountId, since its endDate field is passed straight away as the
        // getSchoolByCode key.
        LeaveRecord account = accountDao.getAccount(accountId);
        // serverConfig.intranetUrl is prefixed to media paths. serverConfig.schoolType equal to "K" restricts
        // the social controls below.
        serverConfig = accountDao.getSchoolByCode(account.endDate);
        teacherInfo = teacherDao.getTeacherById(teacherId);

        presenter = new ZenveTiaController(app, account, serverConfig, teacherInfo);
        // Registered so the controller can reach this fragment through the PhotoListener
        // interface.
        presenter.photoListener = this;

        // photoItem stays null for id -1, but onCreateView reads it directly, so a real photo id
        // must be passed.
        if(photoId != -1) {
            photoItem = dataStore.getPhoto(photoId);
        }

        settingsHelper = new CustFlagStore(app);
        // Read once per create, so later changes to the flag only apply when the fragment is
        // recreated.
        rightClickDisabled = settingsHelper.findUrl(teacherId,"KIS_DisableRightClick");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        View root = inflater.inflate(R.layout.fragment_dc2_view_photo, container, false);

        photoView = root.findViewById(R.id.image_view);
        videoView = root.findViewById(R.id.video_view);
        playButtonView = root.findViewById(R.id.play_button_image_view);
        photoInfoLayout = root.findViewById(R.id.photo_info_container_layout);
        titleView = root.findViewById(R.id.title_text_view);
        subtitleView = root.findViewById(R.id.subtitle_text_view);
        favoriteButtonLayout = root.findViewById(R.id.favorite_button_layout);
        favoriteImageView = favoriteButtonLayout.findViewById(R.id.favorite_image_view);
        favoriteTextView = favoriteButtonLayout.findViewById(R.id.favorite_text_view);
        commentButtonLayout = root.findViewById(R.id.comment_button_layout);
        moreImageView = root.findViewById(R.id.more_image_view);

        // On a "K" server, the subtitle and both buttons stay only if ZenveTiaEnable is
        // exactly "1". This check runs after the per-photo flags, so it overrides them.
        boolean isPhoneK = serverConfig.schoolType.equals("K");
        String zenveTiaEnableString = new CustFlagStore(app).findUrl(teacherId, "ZenveTiaEnable");
        // Any value other than exactly "1", including null, leaves the flag disabled.
        zenveTiaEnabled = false;
        if(zenveTiaEnableString != null && zenveTiaEnableString.equals("1")) {
            zenveTiaEnabled = true;
        }

        // Either permission shows both buttons together. This block never shows one button without
        // the other.
        if(photoItem.canFavorite || photoItem.canComment) {
            favoriteButtonLayout.setVisibility(View.VISIBLE);
            commentButtonLayout.setVisibility(View.VISIBLE);
        } else {
            favoriteButtonLayout.setVisibility(View.GONE);
            commentButtonLayout.setVisibility(View.GONE);
        }

        if(isPhoneK && !zenveTiaEnabled) {
            subtitleView.setVisibility(View.GONE);
            favoriteButtonLayout.setVisibility(View.GONE);
            commentButtonLayout.setVisibility(View.GONE);
        }

        // Types are compared exactly. A type that is neither "Photo" nor "Video" leaves the image
        // and video views as the layout has them.
        if(photoItem.type.equals("Photo")) {
            photoView.setVisibility(View.VISIBLE);
            photoView.setEnabled(true);
            videoView.setVisibility(View.GONE);
            playButtonView.setVisibility(View.GONE);

            // The intranet URL is joined directly to the file path, with no separator added.
            String urlToLoad = serverConfig.intranetUrl + photoItem.filePath;
            photoView.setImageUrl(urlToLoad, requestQueue);

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true when the info bar is shown now. Passing true to setChromeVisible hides
                    // the bar and goes full screen, and a tap while it is hidden passes false and
                    // restores it, so each tap toggles.
                    boolean chromeVisible = photoInfoLayout.getVisibility() == View.VISIBLE;

                    setChromeVisible(chromeVisible);
                }
            });
        } else if(photoItem.type.equals("Video")) {
            photoView.setVisibility(View.GONE);
            photoView.setEnabled(false);
            videoView.setVisibility(View.VISIBLE);

            playButtonView.setVisibility(View.VISIBLE);
            playButtonView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Before onStart builds a player, or after it is released, this button does
                    // nothing.
                    if(player != null) {
                        player.setPlayWhenReady(true);
                    }
                }
            });

            videoView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility)
                {
                    // A shown controller hides the title bar and overflow icon. Once it hides,
                    // they return only if there is no player, or it is ended or idle, or getPlayWhenReady() is
                    // false.
                    if(visibility == View.VISIBLE) {
                        // The flag is shared with PlayerEventListener, which also hides the bar
                        // while the controller is up.
                        controlsVisible = true;
                        photoInfoLayout.setVisibility(View.GONE);
                        moreImageView.setVisibility(View.GONE);
                    } else {
                        controlsVisible = false;
                        // playback state 4 is ended, 1 is idle
                        if(player == null || player.getPlaybackState() == 4 || player.getPlaybackState() == 1 || !player.getPlayWhenReady()) {
                            photoInfoLayout.setVisibility(View.VISIBLE);
                            moreImageView.setVisibility(View.VISIBLE);
                        } else {
                            photoInfoLayout.setVisibility(View.GONE);
                            moreImageView.setVisibility(View.GONE);
                        }
                    }
                }
            });


            // The controller's play button re-prepares an idle player itself (Player.prepare()).
        }

        // A cached favorite record for this photo and teacher means the photo is favorited

        boolean isFavorite = dataStore.findPhoto(photoItem.photoId, teacherId) != null;

        // The star follows the cached favorite record. The counts come from the photo's cached
        // totals until the comment screen returns new ones.
        setFavorite(isFavorite);
        updateCounts(photoItem.favoriteTotal , photoItem.commentTotal);

        favoriteButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // setFavorite is not called here. Only the controller handles the toggle.
                presenter.togglePhotoFavorite(photoItem);
            }
        });

        commentButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launchComments();
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on each tap, so the menu reflects the photo type and the flags as they are
                // at that moment.
                PopupMenu popup = new PopupMenu(getActivity(), v);

                // Download is offered only for photos. More info follows the same
                // "K"/ZenveTiaEnable rule as the subtitle.
                if(photoItem.type.equals("Photo")) {
                    popup.getMenu().add(R.string.download);
                }

                if(!serverConfig.schoolType.equals("K") || zenveTiaEnabled) {
                    popup.getMenu().add(R.string.more_info);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items have no ids, so the click is matched by comparing titles with
                        // the localized strings.
                        if (item.getTitle().equals(getString(R.string.download))) {
                            String filePath = serverConfig.intranetUrl + photoItem.filePath;
                            // Splitting on literal dots takes the last piece as the extension. For
                            // a path ending in "pic.jpg", ext is "jpg", and fileName becomes the
                            // title plus ".jpg".
                            String[] filePathArray = filePath.split("\\.");
                            String ext = filePathArray[filePathArray.length - 1];
                            String fileName = photoItem.title + "." + ext;

                            Uri uri = Uri.parse(filePath);
                            File imageDir = ImageUtil.getImageDir(getContext());
                            File destFile = new File(imageDir.getAbsolutePath(), fileName);
                            // The file name comes from the photo title, so a title such as "../x"
                            // could resolve outside the image folder. Such a download is dropped
                            // with nothing queued.
                            if (!isInsideDir(imageDir, destFile)) {
                                return true;
                            }
                            Uri destination = Uri.fromFile(destFile);

                            DownloadManager mgr = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setTitle(fileName);
                            request.setDescription(filePath);
                            request.setDestinationUri(destination);

                            // The returned id is stored on a new DownloadReceiver, along with the
                            // text from getDownloadFileName.
                            long downloadId = mgr.enqueue(request);
                            String text = FileUtils.getDownloadFileName(fileName);

                            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            DownloadReceiver downloadReceiver = new DownloadReceiver();
                            downloadReceiver.downloadId = downloadId;
                            downloadReceiver.contentText = text;

                            // Registered on the application context for ACTION_DOWNLOAD_COMPLETE,
                            // so the receiver outlives this page. Each download registers its own
                            // receiver.
                            app.registerReceiver(downloadReceiver, filter);
                        } else if (item.getTitle().equals(getString(R.string.more_info))) {
                            launchMoreInfo();
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });

        // The page opens with the info bar shown and the window out of full screen.
        setChromeVisible(false);

        if(rightClickDisabled != null && rightClickDisabled.equals("1")){
            moreImageView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of the comment screen
        if(requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                Bundle resultBundle = intent.getExtras();
                // -1 marks a missing total. A result without extras writes -1 to both counts and
                // to the cache.
                int commentTotal = -1;
                int favoriteTotal = -1;
                int viewTotal = -1;
                if(resultBundle != null) {
                    commentTotal = resultBundle.getInt("CommentTotal", -1);
                    favoriteTotal = resultBundle.getInt("FavoriteTotal", -1);
                    viewTotal = resultBundle.getInt("ViewTotal", -1);
                }

                photoItem.commentTotal = commentTotal;
                photoItem.favoriteTotal = favoriteTotal;

                // The cache is written before the screen, so the new totals also show when the
                // page is rebuilt.
                dataStore.updatePhoto(photoItem);
                updateCounts(favoriteTotal, commentTotal);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The added separator stops a sibling such as
     * "images2/a.jpg" from matching the base "images". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * true hides the info bar and overflow icon and adds FLAG_FULLSCREEN. false shows them and
     * clears the flag, but keeps the overflow icon hidden when KIS_DisableRightClick is "1".
     */
    public final void setChromeVisible(boolean chromeVisible){
        if(chromeVisible) { //put it in full screen mode
            photoInfoLayout.setVisibility(View.GONE);
            moreImageView.setVisibility(View.GONE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            photoInfoLayout.setVisibility(View.VISIBLE);
            moreImageView.setVisibility(View.VISIBLE);
            if(rightClickDisabled != null && rightClickDisabled.equals("1")){
                moreImageView.setVisibility(View.GONE);
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    /**
     * Favorited shows a filled star with a bold yellow label. Otherwise it shows a plain star with
     * a normal white label.
     */
    public final void setFavorite(boolean favorite) {
        if(favorite) {
            favoriteImageView.setImageResource(R.drawable.star_filled_yellow);
            favoriteTextView.setTypeface(null, Typeface.BOLD);
            favoriteTextView.setTextColor(getResources().getColor(R.color.yellow));
        } else {
            favoriteImageView.setImageResource(R.drawable.star);
            favoriteTextView.setTypeface(null, Typeface.NORMAL);
            favoriteTextView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * For 3 favorites and 5 comments, the subtitle reads 3, the favorite_count string, 5, then the
     * comment_count string, all separated by single spaces. The title is reset from photoItem on
     * each call.
     */
    public final void updateCounts(int favoriteCount, int commentCount) {
        String currentTitle = photoItem.title;

        titleView.setText(currentTitle);
        subtitleView.setText(new StringBuilder()
                .append(favoriteCount).append(" ").append(getString(R.string.favorite_count)).append(" ")
                .append(commentCount).append(" ").append(getString(R.string.comment_count)).toString());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the page the user can see builds a player. A hidden page keeps none.
        if (getUserVisibleHint()) {
            if (photoItem != null) {
                if (photoItem.type.equals("Video")) {
                    // Any earlier player is released first, saving its position, so repeated calls
                    // never leave two players alive.
                    releasePlayer();

                    String urlToLoad = serverConfig.intranetUrl + photoItem.filePath;
                    // An absolute https path is used as it is. Other paths, including http ones,
                    // get the intranet prefix.
                    if(photoItem.filePath.startsWith("https://")) {
                        urlToLoad = photoItem.filePath;
                    }

                    Uri mp4VideoUri = Uri.parse(urlToLoad);
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(app, videoTrackSelectionFactory);
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(app);
                    DefaultLoadControl loadControl = new DefaultLoadControl();
                    // Bandwidth meter, looper and analytics collector are the builder's defaults.
                    player = new ExoPlayer.Builder(app, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

                    // This is the MediaSource representing the media to be played.
                    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("exoplayer_video");
                    DefaultExtractorsFactory extractorsFactoryExo = new DefaultExtractorsFactory();
                    DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                    // A progressive source reads the single file over HTTP with the default
                    // extractors and load error policy.
                    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactoryExo).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(MediaItem.fromUri(mp4VideoUri));

                    videoView.setPlayer(player);

                    // With a saved position, seeking before prepare and passing resetPosition
                    // false keeps that position. Otherwise resetPosition true starts from the
                    // default position.
                    boolean haveStartPosition = windowIndex != -1;
                    if (haveStartPosition) {
                        player.seekTo(windowIndex, playbackPosition);
                    }

                    player.prepare(videoSource, !haveStartPosition, false);
                    // The listener keeps the play button and info bar in step with each playback
                    // state change.
                    player.addListener(new PlayerEventListener(this));
                    if (videoView != null) {
                        videoView.onResume();
                    }
                }
            }
        }
    }

    /**
     * PhotoPagerFragment calls this when it selects the page, after making it visible: a video page
     * that was built offscreen (where onStart made no player) gets its player now.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The null check stops a second player being built when onStart already made one.
        if (player == null) {
            onStart();
        }
    }

    @Override
    public void onStop()  {
        super.onStop();

        // Pauses the view before the player it shows is released.
        if (videoView != null) {
            videoView.onPause();
        }

        releasePlayer();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Releasing here as well as in onStop saves the position as soon as the page leaves the
        // foreground. A later release does nothing, since player is then null.
        releasePlayer();
    }


    public final void savePlaybackState () {
        // Only a video page with a live player updates the saved values. Otherwise the last ones
        // stay.
        if (photoItem != null && photoItem.type.equals("Video")) {
            if (player != null) {
                windowIndex = player.getCurrentWindowIndex();
                // Clamped at zero so a negative position is never stored. The unset marker only
                // appears as the initial value.
                playbackPosition = Math.max(0, player.getCurrentPosition());
            }
        }
    }

    /**
     * Saves the position, then stops, releases and clears the player, so onResume and onStart
     * later see null and rebuild it.
     */
    public void releasePlayer () {
        if (photoItem != null && photoItem.type.equals("Video")) {
            if (player != null) {
                savePlaybackState();

                player.stop();
                player.release();
                player = null;
            }
        }

    }

    /**
     * This reports only if ZenveTiaEnable was "1" when the view was created. Before
     * onCreateView runs, the flag is false and nothing is sent.
     */
    public void updateViewCount(Photo photo)
    {
        String message = "updatePhotoViewCount: " + photo.photoId;
        MyApplication.isDebugBuild();

        if(zenveTiaEnabled) {
            presenter.updatePhotoViewCount(photo);
        }
    }

    /**
     *  Opens the more info screen for the current photo.
     */
    public final void launchMoreInfo() {
        // Passes on the same three ids this fragment was given. It is not started for a result.
        Intent intent = new Intent(getActivity(), DC2MoreInfoActivity.class);

        Bundle options = new Bundle();
        options.putInt("AppAccountID", accountId);
        options.putInt("AppTeacherID", teacherId);
        options.putInt("AppPhotoID", photoId);

        intent.putExtras(options);
        startActivity(intent, null);
    }

    /**
     * Started for a result under request code 101, which onActivityResult uses to pick up the new
     * comment and favorite totals.
     */
    public final void launchComments() {
        Intent intent = new Intent(getActivity(), (DC2CommentActivity.class));

        Bundle options = new Bundle();
        options.putInt("AppAccountID", accountId);
        options.putInt("AppTeacherID", teacherId);
        options.putInt("AppPhotoID", photoId);

        intent.putExtras(options);

        startActivityForResult(intent, 101, null);
    }
}
