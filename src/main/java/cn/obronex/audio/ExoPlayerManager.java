/*
 * Holds one process-wide SimpleCache for audio in an "audio" folder under the app's external cache
 * directory. It is created on the first instance call and evicts least recently used data beyond
 * 300 MB.
 */
package cn.obronex.audio;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class ExoPlayerManager {
    private static ExoPlayerManager mInstance;
    private SimpleCache mCache;

    private ExoPlayerManager(Context context) {
        // 1024 * 1024 * 300 is 314,572,800 bytes.
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(1024 * 1024 * 300);
        mCache = new SimpleCache(new File(context.getExternalCacheDir(), "audio"), evictor);
    }

    public static ExoPlayerManager instance(Context context) {
        if (null == mInstance) {
            mInstance = new ExoPlayerManager(context);
        }
        return mInstance;
    }

    public SimpleCache getAudioCache() {
        return mCache;
    }
}
