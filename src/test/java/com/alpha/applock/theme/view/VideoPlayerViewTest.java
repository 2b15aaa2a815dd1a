/*
 * Robolectric tests for VideoPlayerView that drive it through its data-source setters,
 * surface-texture callbacks and the shadow player's listeners, then check the players it creates.
 * Before each test a MediaInfo is registered for PATH and a create listener records every new
 * MediaPlayer in order. The tests check looping and muted playback, release on a new source or on
 * detach, the transform for each scale type, the rendering callback, scale-type name parsing, and
 * that the view stays its own surface listener.
 */
package com.alpha.applock.theme.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.alpha.applock.theme.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {
    private static final String PATH = "/sdcard/intro.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in creation order by the create listener, so index 0 is the first player the view
     * made in the current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void registerMedia() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A real player starts at full volume; the shadow's starts at 0.
            player.setVolume(1f, 1f);
            players.add(player);
        });
    }

    private static VideoPlayerView inflate(String scaleType) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleType, scaleType)
                .build();
        return new VideoPlayerView(RuntimeEnvironment.getApplication(), attrs);
    }

    /**
     * PREPARING means an asynchronous prepare is pending; both volumes must be 0 even though the
     * create listener set 1, so muting is the view's doing. Idling the main looper lets the shadow
     * finish preparing, after which the player is expected to have been started.
     */
    private static void assertPlaysLoopingAndMuted(MediaPlayer player) {
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(State.PREPARING, shadow.getState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(0f, shadow.getRightVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, shadow.getState());
    }

    @Test
    public void playsPathAndReleasesItOnTheNextSource() {
        VideoPlayerView view = inflate("CENTER_CROP");
        view.setSurfaceTexture(new SurfaceTexture(0));

        view.setDataSource(PATH);
        assertPlaysLoopingAndMuted(players.get(0));

        // The same path again still makes a second player, and the first must already be released.
        view.setDataSource(PATH);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertPlaysLoopingAndMuted(players.get(1));
    }

    @Test
    public void playsTheAssetsByteRange() throws Exception {
        // 64 zero bytes, of which the descriptor covers offset 16, length 32.
        File file = folder.newFile("clips.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Registered for this descriptor with offset 16 and length 32, so the shadow accepts the
        // source only if the view passes the descriptor's range, not the whole file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32),
                new MediaInfo());
        VideoPlayerView view = inflate("FILL");

        view.setDataSource(afd);
        // The surface comes second here, and links then.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // No window drives the surface callbacks here, so the listener is called by hand; the size
        // 100 by 200 plays no part.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 200);

        assertPlaysLoopingAndMuted(players.get(0));
    }

    /** The view's transform once a layout of the view's size has shown a video of the given size. */
    private float[] transform(String scaleType, int viewWidth, int viewHeight, int videoWidth,
            int videoHeight) {
        VideoPlayerView view = inflate(scaleType);
        view.layout(0, 0, viewWidth, viewHeight);
        view.setDataSource(PATH);
        MediaPlayer player = players.get(players.size() - 1);
        // Read from the player's private field so the test can report a video size itself.
        MediaPlayer.OnVideoSizeChangedListener listener =
                ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(player, videoWidth, videoHeight);
        float[] values = new float[9];
        view.getTransform(null).getValues(values);

        // A size not yet known leaves the transform as it is.
        listener.onVideoSizeChanged(player, 0, videoHeight);
        listener.onVideoSizeChanged(player, videoWidth, 0);
        float[] after = new float[9];
        view.getTransform(null).getValues(after);
        assertArrayEquals(values, after, 0f);
        return values;
    }

    /**
     * Scale first, then translate, the same order as the setScale and postTranslate pair in
     * ScalableTextureView, so the value arrays compare directly.
     */
    private static float[] matrix(float scaleX, float scaleY, float translateX, float translateY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translateX, translateY);
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void scalesTheVideoByItsScaleType() {
        // A wide video in a tall view overflows sideways, always cut evenly.
        for (String scaleType : new String[] {"CENTER_CROP", "TOP", "BOTTOM"}) {
            // View 100x200, video 200x100: cover scale = max(100/200, 200/100) = 2, giving
            // 400x200; scale factors 400/100 = 4 and 200/200 = 1; x shift (100-400)/2 = -150;
            // vertical overflow 200-200 = 0, so every cropping type agrees.
            assertArrayEquals(scaleType, matrix(4, 1, -150, 0),
                    transform(scaleType, 100, 200, 200, 100), 1e-4f);
        }
        assertArrayEquals(matrix(1, 1, 0, 0), transform("FILL", 100, 200, 200, 100), 1e-4f);

        // A tall video in a wide view overflows downwards, cut where the scale type says.
        assertArrayEquals(matrix(1, 6, 0, -250), transform("CENTER_CROP", 300, 100, 100, 200), 1e-4f);
        // TOP drops the shift to 0 and BOTTOM keeps the full -500; FILL stays the identity in both
        // layouts.
        assertArrayEquals(matrix(1, 6, 0, 0), transform("TOP", 300, 100, 100, 200), 1e-4f);
        assertArrayEquals(matrix(1, 6, 0, -500), transform("BOTTOM", 300, 100, 100, 200), 1e-4f);
        assertArrayEquals(matrix(1, 1, 0, 0), transform("FILL", 300, 100, 100, 200), 1e-4f);
    }

    @Test
    public void callsBackOnceRenderingStarts() {
        VideoPlayerView view = inflate("FILL");
        int[] calls = new int[1];
        view.setPlayBackListener(() -> calls[0]++);
        view.setDataSource(PATH);
        ShadowMediaPlayer shadow = shadowOf(players.get(0));

        // Any other info code must not count as rendering start.
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(0, calls[0]);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(1, calls[0]);

        // Clearing the listener must stop callbacks without failing on the next rendering start.
        view.setPlayBackListener(null);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(1, calls[0]);
    }

    @Test
    public void releasesThePlayerWhenDetached() {
        // A set-up activity gives the view a window, so removing it below really detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerView view = inflate("FILL");
        activity.setContentView(view);
        view.setDataSource(PATH);

        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        // A second release after detaching must leave the player ended and not throw.
        view.releasePlayer();
        assertEquals(State.END, shadowOf(players.get(0)).getState());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnUnknownScaleTypeName() {
        // Names must match the ScaleType constants exactly; this spelling is expected to throw.
        inflate("centerCrop");
    }

    @Test
    public void keepsItselfAsTheSurfaceListener() {
        VideoPlayerView view = inflate("FILL");
        // Another view passed as the listener must not replace the view itself.
        view.setSurfaceTextureListener(inflate("FILL"));
        assertSame(view, view.getSurfaceTextureListener());
    }
}
