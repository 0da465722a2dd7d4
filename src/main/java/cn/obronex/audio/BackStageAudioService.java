/*
 * Plays a list of audio contents in the background as a bound Android service. Each content is a
 * sequence of audio parts, which ExoPlayer plays back to back as one concatenated source, with
 * parts clipped to start and end times when only a range is wanted. A caller binds, hands over the
 * list with setPlayList, then drives play, pause, resume, seekTo and stop through PlayerBinder;
 * notification buttons and audio focus changes reach the same methods. When a content ends, the
 * play mode picks the next index, and play starts after CONTENT_INTERVAL ms on the main thread.
 * Each change of playing state is reported through UnityHelper.callUnity and mirrored in a
 * notification whose progress bar a timer refreshes.
 */
package cn.obronex.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Playback state lives in the fields below and is touched from the binder caller's thread, the
 * main-thread handler and the player listener; after stop() mCurrent is null and mCurrentIndex is
 * -1.
 */
public class BackStageAudioService extends Service {
    private static final String TAG = BackStageAudioService.class.getSimpleName();

    private static final String ACTION_PLAY_PAUSE_SONG = "play_pause";
    private static final String ACTION_PRE_SONG = "play_pre";
    private static final String ACTION_NEXT_SONG = "play_next";

    public static final int NOTIFICATION_ID = 10001;

    /**
     * Gap in milliseconds between the end of one content and the start of the next. It is static,
     * so setContentInterval changes it for every later delayStartNext.
     */
    public static int CONTENT_INTERVAL = 2000;

    private PlayerBinder mBinder;

    private SimpleExoPlayer mPlayer;

    /**
     * 0 plays the list once and stops after the last item, 1 wraps to the first item, and 2
     * repeats the current item; handleContentEnd does nothing for any other value.
     */
    private int mPlayMode;
    private List<AudioPlayer.PlayContentPOJO.ResourceContent> mPlayList;
    private AudioPlayer.PlayContentPOJO.ResourceContent mCurrent;
    /**
     * Position of mCurrent in mPlayList, set by play and reset to -1 by stop; assignAndNotify also
     * uses it to decide which skip buttons look enabled.
     */
    private int mCurrentIndex;

    private DataSource.Factory mLocalFileFactory;
    private DataSource.Factory mNetworkCacheFactory;

    private NotificationManager mNotificationManager;
    private RemoteViews mNormal;
    private RemoteViews mBig;
    private Notification mNotification;
    private String mCover;
    /**
     * Path that mCoverBitmap was decoded from, so the same cover is not decoded again on every
     * notification rebuild.
     */
    private String mLastCover;
    private Bitmap mCoverBitmap;
    private String mAuthor;

    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * True between a content ending and the delayed start of the next one; pause() is ignored
     * while it is set.
     */
    private boolean mPendingStartNext;

    private AudioManager mAudioManager;
    private AudioFocusRequest mAudioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    /**
     * Set only when a transient focus loss paused playback, so focus gain undoes that pause and no
     * other.
     */
    private boolean mResumeOnFocusGain;

    /**
     * Drives the notification progress refresh while playing; it is null whenever no refresh is
     * scheduled.
     */
    private Timer mTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        mBinder = new PlayerBinder();

        // The player is built in onCreate on the main thread, so its listener callbacks arrive on
        // the main looper, the same one mHandler posts to.
        mPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();
        // The game calls the binder from its own thread, not the main one.
        mPlayer.setThrowsWhenUsingWrongThread(false);
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // STATE_ENDED is reached when the last part of the concatenated source finishes,
                // so this fires once per content, not once per part.
                if (playbackState == Player.STATE_ENDED) {
                    handleContentEnd();
                }

                Log.d(TAG, "onPlayerStateChanged: " + playWhenReady + " " + playbackState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: " + error.toString());
                // Errors are only logged and forwarded; no next content is started from here.
                UnityHelper.callUnity("ContentPlayer", "OnPlayerError", error.toString());
            }

        });

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                // A permanent loss stops everything and clears the resume flag so a later gain
                // does not restart; ducking and other changes fall through unhandled.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    stop();
                    mResumeOnFocusGain = false;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Only a pause made by this listener is remembered; if the user had already
                    // paused, regaining focus leaves playback paused.
                    if (mPlayer.getPlayWhenReady()) {
                        mResumeOnFocusGain = true;
                        pause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (mResumeOnFocusGain) {
                        mResumeOnFocusGain = false;
                        resume();
                    }
                }
            }
        };

        // Delayed next-content starts and notification progress refreshes both run through this
        // main-looper handler.
        mHandler = new Handler(getMainLooper());

        // Local parts are read through a plain data source factory and remote URLs through
        // CacheDataSourceFactory; play() picks between the two for each part.
        mLocalFileFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "reader"));
        mNetworkCacheFactory = new CacheDataSourceFactory(this, 5 * 1024 * 1024);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private int requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocusRequest == null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(mAudioFocusChangeListener)
                        .build();
            }
            result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    /**
     * Replaces any earlier pending start, so at most one delayed start is queued. Example: with
     * CONTENT_INTERVAL 2000, a content ending at time t starts index at t + 2000 ms, unless stop()
     * or another play() cancels it first.
     */
    private void delayStartNext(final int index) {
        cancelPendingStartNext();
        mPendingStartNext = true;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                play(index);

                mPendingStartNext = false;
            }
        };
        mHandler.postDelayed(mRunnable, CONTENT_INTERVAL);
    }

    /**
     * Removing mRunnable after it has already run has no effect; the flag is cleared in every
     * case.
     */
    private void cancelPendingStartNext() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mPendingStartNext = false;
    }

    /**
     * Sends the index as text: the playing index from play and resume, -2 from pause and -1 from
     * stop.
     */
    private void callPlayingIndexChanged(final int newIndex) {
        UnityHelper.callUnity("ContentPlayer", "OnPlayingIndexChanged", Integer.toString(newIndex));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + (intent == null ? null : intent.getAction()));
        // A sticky restart after the process was killed brings a null intent, which asks for nothing.
        if (intent != null && intent.getAction() != null) {
            // These actions come from the notification buttons. Previous and next are taken only
            // away from the first and last index, matching the button looks set in
            // assignAndNotify, so the non-looping lookups here never return -1.
            switch (intent.getAction()) {
                case ACTION_PRE_SONG:
                    if (mCurrentIndex > 0 && mPlayList.size() > mCurrentIndex) {
                        play(getPreviousPlayableIndex(mCurrentIndex, false));
                    }
                    break;
                case ACTION_NEXT_SONG:
                    if (mCurrentIndex < mPlayList.size() - 1) {
                        play(getNextPlayableIndex(mCurrentIndex, false));
                    }
                    break;
                case ACTION_PLAY_PAUSE_SONG:
                    if (mPlayer.getPlayWhenReady()) {
                        pause();
                    } else {
                        resume();
                    }
                    break;
            }
        }

        // The superclass result decides the restart behaviour after the process is killed; the
        // null-intent check above covers that restart.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Builds one concatenated source from every part of the content and prepares it, replacing
     * whatever was playing; index must be valid for mPlayList. Playback starts only if focus is
     * granted, but the notification is posted and the index reported either way.
     */
    private void play(int index) {
        Log.d(TAG, "play: " + index);

        cancelPendingStartNext();
        mCurrentIndex = index;
        mCurrent = mPlayList.get(index);
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (AudioPlayer.PlayContentPOJO.ResourceContent.AudioPart part : mCurrent.audios) {
            MediaSource mediaSource;
            // A part plays from its local file only when the file exists and, if part.version is
            // set, its MD5 matches; otherwise it streams part.url.
            if (isPartAudioIntegrity(part)) {
                mediaSource = new ProgressiveMediaSource.Factory(mLocalFileFactory)
                        .createMediaSource(Uri.fromFile(new File(part.audioFilePath)));
                Log.d(TAG, "play: local file");
            } else {
                Uri uri = Uri.parse(part.url);
                mediaSource = new ProgressiveMediaSource.Factory(mNetworkCacheFactory)
                        .createMediaSource(uri);

                // The cache lookup below only logs how much of the URL is already cached; it does
                // not change the source chosen above.
                DataSpec dataSpec = new DataSpec(uri);
                Cache cache = ExoPlayerManager.instance(this).getAudioCache();
                String key = CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec);
                long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(key));
                long totalCachedBytes = cache.getCachedBytes(key, 0, contentLength);
                if (contentLength == totalCachedBytes) {
                    Log.d(TAG, "play: cache or network all bytes cached");
                } else if (totalCachedBytes == 0) {
                    Log.d(TAG, "play: cache or network not cached at all");
                } else {
                    Log.d(TAG, "play: cache or network partially cached");
                }
            }

            // 只播放音频的一部分时，按开始和结束时间裁剪
            if (!part.total) {
                // ClippingMediaSource takes microseconds, so start and end seconds are scaled by
                // 1e6. For example, start 1.5 and end 4.0 clip the part to 1500000 through 4000000
                // us.
                mediaSource = new ClippingMediaSource(mediaSource,
                        (long) (part.start * 1e6f),
                        (long) (part.end * 1e6f));
                Log.d(TAG, "part: " + part.audioFilePath + " " + (long) (part.start * 1e6f) + "-" + (long) (part.end * 1e6f));
            }

            concatenatingMediaSource.addMediaSource(mediaSource);
        }
        mPlayer.prepare(concatenatingMediaSource);

        if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mPlayer.setPlayWhenReady(true);
        }
        sendCustomViewNotification(true, true);
        callPlayingIndexChanged(mCurrentIndex);
    }

    private void pause() {
        Log.d(TAG, "pause: " + mPendingStartNext + " " + mPlayer.getPlayWhenReady());

        // 如果正在等待延时播放下一首，就不执行暂停
        if (mPendingStartNext) {
            return;
        }

        // Only a playing player is paused, so repeated pauses neither report -2 again nor rebuild
        // the notification. Passing createIfNull false means a pause never creates a notification
        // that does not exist.
        if (mPlayer.getPlayWhenReady()) {
            mPlayer.setPlayWhenReady(false);
            callPlayingIndexChanged(-2);
            sendCustomViewNotification(false, false);
        }
    }

    private void resume() {
        Log.d(TAG, "resume: " + mPlayer.getPlayWhenReady());

        // After stop() there is no current content, so there is nothing to resume.
        if (!mPlayer.getPlayWhenReady() && mCurrent != null) {
            // Reports the same index play() sent, so the caller sees playback as running again.
            mPlayer.setPlayWhenReady(true);
            callPlayingIndexChanged(mCurrentIndex);
            sendCustomViewNotification(true, false);
        }
    }

    /**
     * Maps a position in the whole content, in milliseconds, to a window (one per part) and an
     * offset inside that window. Example: with windows of 3000 and 5000 ms and position 4000, the
     * sum after window 0 is 3000, which is too small. After window 1 it is 8000, so dur drops back
     * to 3000 and the player seeks window 1 to 1000 ms.
     */
    private void seekTo(long position) {
        Log.d(TAG, "seekTo: " + position);

        // 找到position所在的window，并计算在该window内的偏移
        Timeline timeline = mPlayer.getCurrentTimeline();
        long dur = 0;
        int windowIndex = -1;
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            Timeline.Window window = new Timeline.Window();
            timeline.getWindow(i, window);

            long windowDur = window.getDurationMs();
            // A window whose duration is not known yet counts its part's end minus start, in
            // seconds times 1000; this relies on window i matching mCurrent.audios index i.
            if (windowDur == C.TIME_UNSET) {
                windowDur = (long) ((mCurrent.audios.get(i).end - mCurrent.audios.get(i).start) * 1000);
            }
            dur += windowDur;

            Log.d(TAG, "seekTo: [" + i + "] " + windowDur + "-" + dur);
            // The <= test sends a position exactly on a boundary to the end of the earlier window;
            // in the example above, 3000 seeks window 0 to 3000. A position past the summed length
            // finds no window and is ignored below.
            if (position <= dur) {
                dur -= windowDur;
                windowIndex = i;
                break;
            }
        }
        if (windowIndex < 0) {
            return;
        }
        Log.d(TAG, "seekTo: " + windowIndex + " " + position);

        mPlayer.seekTo(windowIndex, position - dur);
    }

    /**
     * Uses the content's declared duration in seconds, not the player's; for example, 12.5 gives
     * 12500 ms. It is 0 when nothing is current.
     */
    private long getDuration() {
        return mCurrent == null ?
                0 :
                (long) (mCurrent.duration * 1000);
    }

    /**
     * Adds the durations of all windows before the current one to the position inside the current
     * window, giving the same whole-content milliseconds that seekTo accepts. For example, 1000 ms
     * into window 1 after a 3000 ms window returns 4000.
     */
    private long getCurrentPosition() {
        long position = 0;
        Timeline timeline = mPlayer.getCurrentTimeline();
        for (int i = 0; i < mPlayer.getCurrentWindowIndex(); i++) {
            Timeline.Window window = new Timeline.Window();
            timeline.getWindow(i, window);

            // As in seekTo, a window that is not prepared yet counts its part's end minus start.
            long windowDur = window.getDurationMs();
            if (windowDur == C.TIME_UNSET) {
                windowDur = (long) ((mCurrent.audios.get(i).end - mCurrent.audios.get(i).start) * 1000);
            }
            position += windowDur;
        }
        position += mPlayer.getCurrentPosition();

        return position;
    }

    /**
     * Reports the wish to play, not audible output: it is true while buffering and false during
     * the gap before the next content.
     */
    private boolean isPlaying() {
        Log.d(TAG, "isPlaying: " + mPlayer.getPlayWhenReady());
        return mPlayer.getPlayWhenReady();
    }

    /**
     * Clears the index and content, so resume() cannot restart and no notification is rebuilt for
     * an old item.
     */
    private void stop() {
        Log.d(TAG, "stop: ");

        cancelPendingStartNext();

        mPlayer.stop();
        // Clearing playWhenReady makes the later getPlayWhenReady checks in pause, resume and the
        // focus listener treat the player as stopped.
        mPlayer.setPlayWhenReady(false);

        mNotificationManager.cancel(NOTIFICATION_ID);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mCurrentIndex = -1;
        mCurrent = null;
        callPlayingIndexChanged(mCurrentIndex);

        abandonAudioFocus();
    }

    // region 文章切换和控制
    private void handleContentEnd() {
        if (mPlayList == null) {
            return;
        }

        int index;
        switch (mPlayMode) {
            case 0:
                index = mPlayList.indexOf(mCurrent);
                index = getNextPlayableIndex(index, false);
                Log.d(TAG, "handleContentEnd: " + mPlayMode + " " + index);
                if (index < 0) {
                    stop();
                } else {
                    delayStartNext(index);
                }
                break;
            case 1:
                index = mPlayList.indexOf(mCurrent);
                index = getNextPlayableIndex(index, true);
                Log.d(TAG, "handleContentEnd: " + mPlayMode + " " + index);
                delayStartNext(index);
                break;
            case 2:
                index = mPlayList.indexOf(mCurrent);
                Log.d(TAG, "handleContentEnd: " + mPlayMode + " " + index);
                delayStartNext(index);
                break;
        }
    }

    /**
     * Returns the following index, or at the end -1 without loop and 0 with loop. For example,
     * with size 3, 1 gives 2, and 2 gives -1 or 0; an input of -1 gives 0.
     */
    private int getNextPlayableIndex(int currentIndex, boolean loop) {
        int index;
        if (currentIndex + 1 < mPlayList.size()) {
            index = currentIndex + 1;
        } else {
            if (!loop) {
                index = -1;
            } else {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Mirrors getNextPlayableIndex: index 0 gives -1 without loop and size - 1 with loop.
     */
    private int getPreviousPlayableIndex(int currentIndex, boolean loop) {
        int index;
        if (currentIndex - 1 >= 0) {
            index = currentIndex - 1;
        } else {
            if (!loop) {
                index = -1;
            } else {
                index = mPlayList.size() - 1;
            }
        }
        return index;
    }
    // endregion 文章切换和控制

    // region 本地文件缓存
    private boolean isContentIntegrity(AudioPlayer.PlayContentPOJO.ResourceContent content) {
        // Returns false for null, or as soon as any part fails the same existence and MD5 test as
        // isPartAudioIntegrity; a content with no parts counts as complete.
        if (content != null) {
            for (int i = 0; i < content.audios.size(); i++) {
                AudioPlayer.PlayContentPOJO.ResourceContent.AudioPart part = content.audios.get(i);
                File file = new File(part.audioFilePath);
                if (!file.exists()) {
                    Log.d(TAG, "isContentIntegrity: " + part.audioFilePath + " file not exists");
                    return false;
                } else if (!TextUtils.isEmpty(part.version)) {
                    String md5 = getFileMD5(file);
                    if (md5 == null || !md5.equals(part.version)) {
                        Log.d(TAG, "isContentIntegrity: " + part.audioFilePath + "md5 not match " + part.version + " " + md5);
                        return false;
                    }
                }
            }

            // 走到这里说明每一部分音频都完整存在
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by play() for each part: a missing file fails, an empty version means existence is
     * enough, and otherwise the file's MD5 must equal version.
     */
    private boolean isPartAudioIntegrity(AudioPlayer.PlayContentPOJO.ResourceContent.AudioPart part) {
        File file = new File(part.audioFilePath);
        if (!file.exists()) {
            Log.d(TAG, "isContentIntegrity: " + part.audioFilePath + " file not exists");
            return false;
        } else if (!TextUtils.isEmpty(part.version)) {
            String md5 = getFileMD5(file);
            if (md5 == null || !md5.equals(part.version)) {
                Log.d(TAG, "isContentIntegrity: " + part.audioFilePath + "md5 not match " + part.version + " " + md5);
                return false;
            }
        }

        return true;
    }

    /**
     * Hashes the file in 1024-byte chunks and returns null for a path that is not a regular file
     * or on any read error.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        byte buffer[] = new byte[1024];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // BigInteger drops leading zero digits, so the hex is left-padded to 32 characters. For
        // example, a digest whose first byte is 0x0a gives 31 digits before padding. The result is
        // lowercase, so version has to be lowercase to match.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String result = bigInt.toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }
    // endregion 本地文件缓存

    // region 通知栏和播放控制接口
    private void initNotification() {
        //设置事件
        Intent it = new Intent(this, BackStageAudioService.class);
        // Rebuilds both views and the notification from scratch on each call, so assignAndNotify
        // must set every text, image and progress value again afterwards.
        it.setAction(ACTION_PRE_SONG);
        // All three PendingIntents use request code 0 but differ in action, so they remain
        // distinct instead of replacing each other.
        PendingIntent pendPreButtonIntent = PendingIntent.getService(this, 0, it, 0);

        it = new Intent(this, BackStageAudioService.class);
        it.setAction(ACTION_PLAY_PAUSE_SONG);
        PendingIntent pendPlayPauseButtonIntent = PendingIntent.getService(this, 0, it, 0);

        it = new Intent(this, BackStageAudioService.class);
        it.setAction(ACTION_NEXT_SONG);
        PendingIntent pendNextButtonIntent = PendingIntent.getService(this, 0, it, 0);

        //设置views
        mNormal = new RemoteViews(getPackageName(), R.layout.notification_normal);
        mNormal.setOnClickPendingIntent(R.id.play_pre, pendPreButtonIntent);
        mNormal.setOnClickPendingIntent(R.id.play, pendPlayPauseButtonIntent);
        mNormal.setOnClickPendingIntent(R.id.play_next, pendNextButtonIntent);

        mBig = new RemoteViews(getPackageName(), R.layout.notification_big);
        mBig.setOnClickPendingIntent(R.id.play_pre, pendPreButtonIntent);
        mBig.setOnClickPendingIntent(R.id.play, pendPlayPauseButtonIntent);
        mBig.setOnClickPendingIntent(R.id.play_next, pendNextButtonIntent);

        // Tapping the content area opens the activity class that UnityHelper.getUnityActivity
        // returns; when it returns null, the content area gets no click action.
        Activity activity = UnityHelper.getUnityActivity();
        if (activity != null) {
            Intent intent = new Intent(this, activity.getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            mNormal.setOnClickPendingIntent(R.id.content, pendingIntent);
            mBig.setOnClickPendingIntent(R.id.content, pendingIntent);
        }

        // setContent supplies the collapsed view and setCustomBigContentView the expanded one;
        // both carry the same click targets.
        mNotification = new NotificationCompat.Builder(this, "id")
                .setSmallIcon(R.drawable.logo)
                .setOngoing(true)
                .setContent(mNormal)
                .setCustomBigContentView(mBig)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
    }

    /**
     * Cancels any running progress timer, posts the notification, and starts a new timer only
     * while playing. Only play() passes createIfNull true, so pause and resume just update a
     * notification that already exists.
     */
    public void sendCustomViewNotification(
            boolean playing, boolean createIfNull) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        assignAndNotify(playing, createIfNull);

        if (playing) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick that was queued before a pause or stop shows nothing.
                            if (mTimer == null) {
                                return;
                            }
                            // Unlike assignAndNotify, a tick only moves the progress bars on the
                            // existing views and posts them again.
                            int duration = (int) getDuration();
                            int currentPosition = (int) getCurrentPosition();

                            mNormal.setProgressBar(R.id.progressbar, duration,
                                    currentPosition, false);

                            mBig.setProgressBar(R.id.progressbar, duration,
                                    currentPosition, false);

                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);

                            Log.d(TAG, "assignAndNotify: " + currentPosition + "->" + duration);
                        }
                    });
                }
            };
            mTimer = new Timer();
            // While playing, the timer asks for a progress refresh every 500 ms; the player and the
            // views are read on the main thread.
            mTimer.schedule(timerTask, 0, 500);
        }
    }

    private void assignAndNotify(boolean playing, boolean createIfNull) {
        // Returns early when no notification was ever built and creation is not requested. Past
        // this point, mCurrent and mPlayList must be non-null, since their values are read below.
        if (!createIfNull && mNotification == null) {
            return;
        }

        initNotification();

        if (mCover == null) {
            mNormal.setImageViewResource(R.id.image, R.drawable.logo);
            mBig.setImageViewResource(R.id.image, R.drawable.logo);
        } else {
            // The cover is decoded once; every rebuilt view gets the same bitmap.
            if (!mCover.equals(mLastCover)) {
                mLastCover = mCover;

                // Decoded down to roughly 160x160 to keep the bitmap small enough for the
                // notification's RemoteViews; a missing or undecodable file shows the logo.
                mCoverBitmap = decodeSampledBitmapFromFile(mCover, 160, 160);
                if (mCoverBitmap == null) {
                    mCoverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                }
            }

            mNormal.setImageViewBitmap(R.id.image, mCoverBitmap);
            mBig.setImageViewBitmap(R.id.image, mCoverBitmap);
        }

        mNormal.setTextViewText(R.id.title, mCurrent.name);
        mBig.setTextViewText(R.id.title, mCurrent.name);
        mNormal.setTextViewText(R.id.author, mAuthor);
        mBig.setTextViewText(R.id.author, mAuthor);

        int duration = (int) getDuration();
        int currentPosition = (int) getCurrentPosition();
        mNormal.setProgressBar(R.id.progressbar, duration, currentPosition, false);
        mBig.setProgressBar(R.id.progressbar, duration, currentPosition, false);

        Log.d(TAG, "assignAndNotify: " + currentPosition + "->" + duration);

        // 播放时通知为ongoing，无法移除；暂停时点击即可取消
        if (playing) {
            // The flags field is assigned rather than or-ed, so each branch replaces the whole
            // flag set of the built notification.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNormal.setImageViewResource(R.id.play, R.drawable.ic_pause_black_24dp);
            mBig.setImageViewResource(R.id.play, R.drawable.ic_pause_black_24dp);
        } else {
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNormal.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_black_24dp);
            mBig.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_black_24dp);
        }

        // The skip buttons look disabled at the same bounds onStartCommand checks before skipping;
        // a one-item list shows both disabled.
        if (mCurrentIndex <= 0) {
            mNormal.setImageViewResource(R.id.play_pre, R.drawable.ic_skip_previous_black_24dp_disable);
            mBig.setImageViewResource(R.id.play_pre, R.drawable.ic_skip_previous_black_24dp_disable);
        } else {
            mNormal.setImageViewResource(R.id.play_pre, R.drawable.ic_skip_previous_black_24dp);
            mBig.setImageViewResource(R.id.play_pre, R.drawable.ic_skip_previous_black_24dp);
        }

        if (mCurrentIndex >= mPlayList.size() - 1) {
            mNormal.setImageViewResource(R.id.play_next, R.drawable.ic_skip_next_black_24dp_disable);
            mBig.setImageViewResource(R.id.play_next, R.drawable.ic_skip_next_black_24dp_disable);
        } else {
            mNormal.setImageViewResource(R.id.play_next, R.drawable.ic_skip_next_black_24dp);
            mBig.setImageViewResource(R.id.play_next, R.drawable.ic_skip_next_black_24dp);
        }

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * power-of-two sample size. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, still reach the request.
     * Example: 1000x800 with a 160x160 request halves to 500x400, and the size goes 1, 2, 4, then
     * stops since 125 < 160, giving about 250x200. Failed bounds decoding leaves the sides at -1,
     * so the result is 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 供绑定方调用的播放控制接口
     */
    public class PlayerBinder extends Binder {
        public PlayerBinder() {
        }

        /**
         * Binder calls run on the caller's thread; none of these methods switches to the main
         * thread.
         */
        public void play(int index) {
            BackStageAudioService.this.play(index);
        }

        public void pause() {
            BackStageAudioService.this.pause();
        }

        public void resume() {
            BackStageAudioService.this.resume();
        }

        public long getCurrentPosition() {
            return BackStageAudioService.this.getCurrentPosition();
        }

        public long getDuration() {
            return BackStageAudioService.this.getDuration();
        }

        public void seekTo(long pos) {
            BackStageAudioService.this.seekTo(pos);
        }

        public void stop() {
            BackStageAudioService.this.stop();
        }

        /**
         * Stops current playback first, so the old index and content never point into the new
         * list; the caller still has to call play to start.
         */
        public void setPlayList(String cover, String author, List<AudioPlayer.PlayContentPOJO.ResourceContent> playList) {
            BackStageAudioService.this.stop();

            BackStageAudioService.this.mCover = cover;
            BackStageAudioService.this.mAuthor = author;
            BackStageAudioService.this.mPlayList = playList;
        }

        /**
         * The value is not checked; see mPlayMode for its meaning. It takes effect at the next
         * content end.
         */
        public void setPlayMode(int mode) {
            BackStageAudioService.this.mPlayMode = mode;
        }

        public boolean isPlaying() {
            return BackStageAudioService.this.isPlaying();
        }

        /**
         * Affects only delays scheduled after the call; a start already pending keeps its old
         * delay.
         */
        public void setContentInterval(int contentInterval) {
            BackStageAudioService.CONTENT_INTERVAL = contentInterval;
        }
    }
    // endregion 通知栏和播放控制接口

}
