/*
 * Gives callers a simple audio API backed by BackStageAudioService. startService binds the
 * service, and the connection callback stores its PlayerBinder and hands it the content interval.
 * Playback calls, including setPlayList, which parses a JSON play list with Gson, are then
 * forwarded to that binder. Cache size and clearing go to the shared SimpleCache held by
 * ExoPlayerManager, the same cache CacheDataSourceFactory reads and writes.
 */
package cn.obronex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.gson.Gson;

import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();

    private Context mContext;
    private BackStageAudioService.PlayerBinder mPlayer;
    /**
     * The default of 2000 applies when the constructor gets a negative value; the value reaches
     * the service only once the binding connects.
     */
    private int contentInterval = 2000;

    public AudioPlayer(Context mContext, int contentInterval) {
        this.mContext = mContext;
        // Zero and positive values replace the default: AudioPlayer(ctx, 0) uses 0, while
        // AudioPlayer(ctx, -5) and the one-argument constructor keep 2000.
        if (contentInterval >= 0) {
            this.contentInterval = contentInterval;
        }
    }

    public AudioPlayer(Context mContext) {
        this(mContext, -1);
    }

    public void test() {
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mPlayer stays null until this runs, and binding is asynchronous, so every forwarding
            // method below throws NullPointerException if it is called before the service
            // connects.
            mPlayer = (BackStageAudioService.PlayerBinder) service;
            mPlayer.setContentInterval(contentInterval);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    public void startService() {
        Intent i = new Intent(mContext, BackStageAudioService.class);
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must follow a successful startService, because unbinding a connection that is not bound
     * makes the framework throw IllegalArgumentException.
     */
    public void stopService() {
        mContext.unbindService(mConnection);
    }

    /**
     * Shape of the play-list JSON: a cover and author for the whole list, plus a list of entries,
     * each with a duration and audio parts carrying start and end values and a url or local file
     * path.
     */
    public class PlayContentPOJO {
        public List<ResourceContent> list;
        public String cover;
        public String author;

        public class ResourceContent {
            public String name;
            public String bookId;
            public float duration;
            public List<AudioPart> audios;

            public class AudioPart {
                public float start;
                public float end;
                public boolean total;
                public String url;
                public String audioFilePath;
                public String version;
            }


        }
    }

    public void setPlayList(String playListJson) {
        Gson gson = new Gson();
        PlayContentPOJO playContentPOJO = gson.fromJson(playListJson, PlayContentPOJO.class);
        mPlayer.setPlayList(playContentPOJO.cover, playContentPOJO.author, playContentPOJO.list);
    }

    public void setPlayMode(int mode) {
        mPlayer.setPlayMode(mode);
    }

    public void play(int bookIndex) {
        mPlayer.play(bookIndex);
    }

    public void pause() {
        mPlayer.pause();
    }

    public void resume() {
        mPlayer.resume();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(long position) {
        mPlayer.seekTo(position);
    }

    public void stop() {
        mPlayer.stop();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getCacheSize() {
        return ExoPlayerManager.instance(mContext).getAudioCache().getCacheSpace();
    }

    /**
     * Removes every cached span key by key. An IllegalStateException from the cache stops the
     * loop, leaves the spans already removed gone, and makes the result false.
     */
    public boolean clearCache() {
        boolean success = true;
        try {
            SimpleCache cache = ExoPlayerManager.instance(mContext).getAudioCache();
            Set<String> keys = cache.getKeys();
            for(String key : keys) {
                NavigableSet<CacheSpan> spans = cache.getCachedSpans(key);
                for(CacheSpan span : spans) {
                    cache.removeSpan(span);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
