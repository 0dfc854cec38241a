/*
 * Plays one audio file at a time through a single MediaPlayer held by a lazily created shared
 * instance. It remembers which path is loaded, so replaying the same path only seeks. On
 * completion the player is stopped and reset, which clears that path, so the next play reloads the
 * file.
 */
package app.audio;

import android.media.MediaPlayer;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.IOException;

public class AudioPlayer {
    public String currentPath;
    public static AudioPlayer instance;
    public MediaPlayer player;

    public AudioPlayer() {
        player = new MediaPlayer();
        player.reset();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MyApplication.isDebugBuild();
                stop();
            }
        });
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }

        return instance;
    }

    /**
     * path must be non-null because it is the receiver of equals. currentPath is nulled before
     * setDataSource and prepare, so if either throws, the next call reloads instead of seeking in
     * a half-loaded player. Example: play("a", 0) loads and starts "a", and a later play("a",
     * 5000) only seeks to 5000 ms and resumes.
     */
    public void play(String path, int playPosition) throws IOException {
        if (!path.equals(currentPath)) {
            player.reset();
            currentPath = null;
            player.setDataSource(path);
            player.prepare();
            currentPath = path;
        }
        player.seekTo(playPosition);
        player.start();
    }

    public void stop() {
        player.stop();
        player.reset();
        currentPath = null;
    }

    public boolean isCurrentPath(String path) {
        return path.equals(currentPath);
    }
}
