/*
 * Static helpers for audio files read a clip's duration, prepare the audio storage directory and
 * write Base64-decoded bytes to a file. A thin holder around one MediaRecorder keeps a recording
 * flag, and its stopRecording resets the recorder and clears that flag whether or not stopping
 * succeeds.
 */
package app.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
    public MediaRecorder recorder;
    public boolean recording;

    public AudioRecorder() {
        recorder = new MediaRecorder();
        recording = false;
    }

    /**
     * Builds a throwaway MediaPlayer from the path parsed as a Uri and reads its duration in
     * milliseconds. The player is released before returning so no native player stays open per
     * query.
     */
    public static int getAudioDuration(Context context, String filePath) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(filePath));
        int duration = mediaPlayer.getDuration();
        String message = "audioDuration: " + duration;
        MyApplication.isDebugBuild();
        mediaPlayer.release();
        return duration;
    }

    /**
     * reset runs on both the success and the failure branch, so the recorder is always back in its
     * initial state and can be configured again. A stop that throws, for example when no valid
     * data was recorded, still clears the flag but returns false.
     */
    public boolean stopRecording() {
        boolean success = false;

        try {
            recorder.stop();
            recorder.reset();
            success = true;
            recording = false;
        } catch (Exception e) {
            e.printStackTrace();
            MyApplication.isDebugBuild();
            recorder.reset();
            recording = false;
        }

        return success;
    }

    public static File getAudioDirectory(Context context) {
        String audioSubPath = context.getString(R.string.other_variant_audio_path);
        // The directory is the external storage root, a slash and the string resource. For
        // example, with root /storage/emulated/0 and a resource value of a/b/, the path is
        // /storage/emulated/0/a/b/.
        String imagePathString = Environment.getExternalStorageDirectory().getPath() + "/" + audioSubPath;
        File myDirectory = new File(imagePathString);
        if (!myDirectory.exists()) {
            myDirectory.mkdirs();
        }
        // for audio in specific, check whether .nomedia exists
        myDirectory = new File(imagePathString + ".nomedia");
        if (!myDirectory.exists()) {
            try {
                myDirectory.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        myDirectory = new File(imagePathString);
        return myDirectory;
    }

    public static File saveBase64File(String base64, String fileAbsolutePath) {
        // Invalid Base64 makes decode throw IllegalArgumentException before any file is opened.
        // That exception is not caught here.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);

        File file = new File(fileAbsolutePath);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            fout.write(decodedBytes);
            fout.close();

            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when opening or writing threw an IOException, so callers get null instead
        // of a partly written file reference.
        return null;
    }
}
