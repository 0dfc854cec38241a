/*
 * Keeps the video page's overlay in step with the ExoPlayer that PhotoViewFragment builds in
 * onStart, reading the fragment's player and view fields directly. On each state change it shows
 * the play button unless playback is requested. It shows the info bar and overflow icon when the
 * player is gone, ended, idle or not set to play. At the end it rewinds to the start and pauses. A
 * visible controller overrides all this and hides the bar.
 */
package app.zenvetia.ui;

import android.view.View;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public class PlayerEventListener implements Player.Listener
{
    /**
     * Every callback reads the fragment's current player, which is null after a release.
     */
    public final PhotoViewFragment photoFragment;

    public PlayerEventListener(PhotoViewFragment photoFragment) {
        this.photoFragment = photoFragment;
    }

    @Override
    public void onPlayerStateChanged(boolean b, int i)
    {
        // The play button hides only while the player is set to play when ready, whether or not it
        // is buffering.
        if(photoFragment.player != null && photoFragment.player.getPlayWhenReady()) {
            photoFragment.playButtonView.setVisibility(View.GONE);
        } else {
            photoFragment.playButtonView.setVisibility(View.VISIBLE);
        }

        // playback state 4 is ended, 1 is idle
        if(photoFragment.player == null || photoFragment.player.getPlaybackState() == 4 || photoFragment.player.getPlaybackState() == 1 || !photoFragment.player.getPlayWhenReady()) {
            photoFragment.photoInfoLayout.setVisibility(View.VISIBLE);
            photoFragment.moreImageView.setVisibility(View.VISIBLE);
        } else {
            photoFragment.photoInfoLayout.setVisibility(View.GONE);
            photoFragment.moreImageView.setVisibility(View.GONE);
        }

        // At the end, the player seeks to position 0 and stops requesting play, so the next press
        // of the play button replays from the start.
        if(photoFragment.player != null && photoFragment.player.getPlaybackState() == 4) {
            photoFragment.player.seekTo(0L);
            photoFragment.player.setPlayWhenReady(false);
        }

        // Checked last, so a visible controller wins over the earlier branch, matching the
        // fragment's visibility listener.
        if(photoFragment.controlsVisible) {
            photoFragment.photoInfoLayout.setVisibility(View.GONE);
            photoFragment.moreImageView.setVisibility(View.GONE);
        }
    }

    // Remaining implements, do nothing:
    @Override
    public void onTimelineChanged(Timeline timeline, int reason)
    {

    }

    @Override
    public void onTracksChanged(Tracks tracks)
    {

    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
    {

    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.PlaybackException error)
    {

    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {

    }
}
