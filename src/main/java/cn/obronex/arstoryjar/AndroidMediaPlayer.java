package cn.obronex.arstoryjar;

import android.content.Context;
import android.media.MediaPlayer;

public class AndroidMediaPlayer {
    MediaPlayer mMediaPlayer;

    public AndroidMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Only stops and resets the player; neither argument is used, so nothing is loaded or started.
     */
    public void playUrl(Context context, String videoUrl) {
        mMediaPlayer.stop();
        mMediaPlayer.reset();
    }
}
