/*
 * Checks that AndroidMediaPlayer.playUrl makes the given URL its MediaPlayer's source and starts
 * it, with ShadowMediaPlayer given that source's length so that it can prepare.
 */
package cn.obronex.arstoryjar;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidMediaPlayerTest {

    @Test
    public void playUrlStartsThePlayerOnThatSource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = Uri.fromFile(File.createTempFile("story", ".mp3")).toString();
        DataSource source = DataSource.toDataSource(context, Uri.parse(url));
        // 3000 ms long with no preparation delay, so a single idle of the main looper takes the
        // player through preparing to started.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));

        AndroidMediaPlayer player = new AndroidMediaPlayer();
        player.playUrl(context, url);
        shadowOf(Looper.getMainLooper()).idle();

        // mMediaPlayer is read directly, since the test shares its package.
        ShadowMediaPlayer shadow = shadowOf(player.mMediaPlayer);
        assertEquals(source, shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
    }
}
