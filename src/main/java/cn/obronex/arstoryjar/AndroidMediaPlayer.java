/*
 * Plays a media URL through one MediaPlayer that is created in the constructor and reused, so each
 * playUrl call replaces whatever was loading or playing before.
 */
package cn.obronex.arstoryjar;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AndroidMediaPlayer {
    MediaPlayer mMediaPlayer;

    public AndroidMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Stops and resets the player, then loads the URL and starts playing once it is prepared.
     */
    public void playUrl(Context context, String videoUrl) {
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(context, Uri.parse(videoUrl));
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background, so playUrl returns at once and playback begins
            // only in the prepared listener; if setDataSource fails, the error is only printed and
            // nothing starts.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
