/*
 * Stands in for the native player (ffmpeg and SDL) behind ru.quasatec.player.VideoRenderer: a
 * play, pause and seek clock over the file being played (Globals.fileName), whose total duration
 * follows from the file's length at a fixed bitrate. Nothing is decoded or drawn. The clock runs
 * from the renderer's creation, as the native player starts playing at once.
 */
package stubs;

import android.os.SystemClock;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.quasatec.Globals;
import ru.quasatec.player.VideoRenderer;

@Implements(VideoRenderer.class)
public class ShadowVideoRenderer {

    /** Bytes of the file that one second of the film takes. */
    public static final long BYTES_PER_SECOND = 1000;

    private long mPositionMillis = 0;
    private long mPlayingSince = SystemClock.uptimeMillis();

    @Implementation
    protected int nativePlayerTotalDuration() {
        return (int) (new File(Globals.fileName).length() / BYTES_PER_SECOND);
    }

    @Implementation
    protected int nativePlayerDuration() {
        return (int) (position() / 1000);
    }

    @Implementation
    protected int nativePlayerPlay() {
        if (mPlayingSince < 0) {
            mPlayingSince = SystemClock.uptimeMillis();
        }
        return 0;
    }

    @Implementation
    protected int nativePlayerPause() {
        mPositionMillis = position();
        mPlayingSince = -1;
        return 0;
    }

    /**
     * @param value the position in thousandths of the total duration
     */
    @Implementation
    protected int nativePlayerSeek(int value) {
        mPositionMillis = nativePlayerTotalDuration() * 1000L * value / 1000;
        if (mPlayingSince >= 0) {
            mPlayingSince = SystemClock.uptimeMillis();
        }
        return 0;
    }

    @Implementation
    protected void nativeDone() {
        nativePlayerPause();
    }

    public boolean isPlaying() {
        return mPlayingSince >= 0;
    }

    private long position() {
        long position = mPositionMillis;
        if (mPlayingSince >= 0) {
            position += SystemClock.uptimeMillis() - mPlayingSince;
        }
        return Math.min(position, nativePlayerTotalDuration() * 1000L);
    }
}
