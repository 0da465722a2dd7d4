/*
 * Supplies data sources that read audio through the shared SimpleCache from ExoPlayerManager. The
 * constructor builds one upstream factory with a bandwidth meter, and createDataSource wraps a
 * fresh upstream source, a file reader for cached data and a cache writer in a CacheDataSource.
 * Bandwidth samples, the start and end of cached reads, and cache reads or bypasses are only
 * logged.
 */
package cn.obronex.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

/**
 * Provides configured {@link CacheDataSource}
 */
public class CacheDataSourceFactory
    implements DataSource.Factory {

  private static final String TAG = CacheDataSourceFactory.class.getSimpleName();

  private final Context context;
  private final DefaultDataSourceFactory defaultDatasourceFactory;
  /**
   * Upper size in bytes of each cache file that CacheDataSink writes; longer streams are split
   * across several files.
   */
  private final long maxFileSize;

    CacheDataSourceFactory(Context context, long maxFileSize) {
    super();
    this.context = context;
    this.maxFileSize = maxFileSize;
    String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
    // new Handler() binds to the constructing thread's Looper, so the factory must be created on a
    // thread that has one, and bandwidth samples are delivered on that thread.
    bandwidthMeter.addEventListener(new Handler(), new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitsPerSecond) {
                    Log.d(TAG, "onBandwidthSample: "  + elapsedMs + " - " + bytes + " - " + bitsPerSecond);
                }
            });
    // The HTTP factory shares the bandwidth meter, so network reads feed the samples logged above;
    // DefaultDataSourceFactory also serves non-HTTP URIs such as local files, assets and content
    // URIs.
    defaultDatasourceFactory = new DefaultDataSourceFactory(this.context, bandwidthMeter,
      new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
  }

  @Override
  public DataSource createDataSource() {
    SimpleCache simpleCache = ExoPlayerManager.instance(context).getAudioCache();
    // A new FileDataSource and listener are made on each call, so each CacheDataSource reads its
    // cache files through its own reader.
    FileDataSource fileDataSource = new FileDataSource();
    fileDataSource.addTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {

            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                Log.d(TAG, "onTransferStart: " + source.getUri());
                Log.d(TAG, "onTransferStart: " + dataSpec.key);
                Log.d(TAG, "onTransferStart: " + dataSpec.uri);
                Log.d(TAG, "onTransferStart: " + dataSpec.position);
                Log.d(TAG, "onTransferStart: " + dataSpec.length);
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {

            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                Log.d(TAG, "onTransferEnd: " + source.getUri());
            }
        });
    // Cached spans are read through fileDataSource, while misses come from the upstream source and
    // are written back through CacheDataSink. FLAG_BLOCK_ON_CACHE makes a read wait while another
    // reader holds the same span, and FLAG_IGNORE_CACHE_ON_ERROR switches to upstream for the rest
    // of the request after a cache error.
    return new CacheDataSource(
        simpleCache,
        defaultDatasourceFactory.createDataSource(),
        fileDataSource,
        new CacheDataSink(simpleCache, maxFileSize),
        CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
        new CacheDataSource.EventListener() {
            @Override
            public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
                Log.w(TAG, "onCachedBytesRead: " + cacheSizeBytes + "——" + cachedBytesRead);
            }
            @Override
            public void onCacheIgnored(int reason) {
                Log.w(TAG, "onCacheIgnored: " + reason );
            }
        });

  }

}
