package app.zenvetia.ui;

import android.view.View;

import c.e.a.b.h0;
import c.e.a.b.p0.y;
import c.e.a.b.x;
import c.e.a.b.z;

/**
 * Keeps the play button, info bar and overflow icon of one PhotoViewFragment in step with its
 * player. Only the two-argument callback does any work.
 */
public class PlayerEventListener implements z.b_2
{
    public final PhotoViewFragment photoFragment;

    public PlayerEventListener(PhotoViewFragment photoFragment) {
        this.photoFragment = photoFragment;
    }

    @Override
    public void a(boolean b, int i)
    {
        // Visibility is recomputed from the fragment's current player on every callback. The
        // callback's own arguments are ignored.
        if(photoFragment.player != null && photoFragment.player.l()) {
            photoFragment.playButtonView.setVisibility(View.GONE);
        } else {
            photoFragment.playButtonView.setVisibility(View.VISIBLE);
        }

        // playback state 4 is ended, 1 is idle
        if(photoFragment.player == null || photoFragment.player.p() == 4 || photoFragment.player.p() == 1 || !photoFragment.player.l()) {
            photoFragment.photoInfoLayout.setVisibility(View.VISIBLE);
            photoFragment.moreImageView.setVisibility(View.VISIBLE);
        } else {
            photoFragment.photoInfoLayout.setVisibility(View.GONE);
            photoFragment.moreImageView.setVisibility(View.GONE);
        }

        if(photoFragment.player != null && photoFragment.player.p() == 4) {
            photoFragment.player.a(0L);
            photoFragment.player.a(false);
        }

        // This check runs last, so a shown controller overrides every branch above.
        if(photoFragment.controlsVisible) {
            photoFragment.photoInfoLayout.setVisibility(View.GONE);
            photoFragment.moreImageView.setVisibility(View.GONE);
        }
    }

    // Remaining implements, do nothing:
    @Override
    public void a(h0 timeline, Object manifest, int reason)
    {

    }

    @Override
    public void a(y trackGroups, c.e.a.b.r0.g_2 trackSelections)
    {

    }

    @Override
    public void a(boolean isLoading)
    {

    }

    @Override
    public void b(boolean shuffleModeEnabled)
    {

    }

    @Override
    public void a(int repeatMode)
    {
    }

    @Override
    public void a()
    {

    }

    @Override
    public void a(c.e.a.b.i_2 error)
    {

    }

    @Override
    public void b(int reason)
    {

    }

    @Override
    public void a(x playbackParameters)
    {

    }
}
