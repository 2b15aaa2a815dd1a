/*
 * A muted, looping video view that plays a file path or asset descriptor through a MediaPlayer
 * onto this TextureView's surface. setDataSource replaces any old player, registers one inner
 * listener for all player events and prepares asynchronously, and playback starts once preparation
 * finishes. The player and the view's SurfaceTexture become ready in either order, so
 * attachSurface runs from both paths and links them only when both exist. Video size changes are
 * passed to the scaling base class, and the first rendered frame is reported to an optional
 * PlaybackListener. The player is released when the view leaves its window.
 */
package com.alpha.applock.theme.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.alpha.applock.theme.R;

import java.io.IOException;

/**
 * 循环播放视频控件
 */
public class VideoPlayerView extends ScalableTextureView implements TextureView.SurfaceTextureListener {
    private String tag = "SingleVideoPlayerView";
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private PlaybackListener playBackListener;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    //读取属性
    private void readAttributes(AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.VideoPlayerView);
        String scaleType = typedArray.getString(R.styleable.VideoPlayerView_scaleType);
        typedArray.recycle();
        setScaleType(ScaleType.valueOf(scaleType));
        // This calls super because this class's own setSurfaceTextureListener override ignores its
        // argument, so going through it would leave the view unregistered.
        super.setSurfaceTextureListener(this);
    }

    //关联surface到播放器
    private void attachSurface() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        // setDataSource and onSurfaceTextureAvailable both call this, and whichever runs second
        // finds both objects present and makes the link.
        if (mediaPlayer == null || surfaceTexture == null) {
            return;
        }

        // The previous surface is released, so only the one in use is kept.
        if (null != surface) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
    }

    /**
     * Being final and empty, this keeps the view's own registration from readAttributes from being
     * replaced.
     */
    @Override
    public final void setSurfaceTextureListener(SurfaceTextureListener listener) {
        //external listeners are ignored, this view is its own surface texture listener
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(tag, "onSurfaceTextureDestroyed, surface " + surface);

        // The parameter shadows the surface field, so this releases the SurfaceTexture and leaves
        // the Surface field as it is. Returning false tells TextureView not to release the texture
        // itself.
        surface.release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(tag, "onSurfaceTextureAvailable, width " + width + ", height " + height + ", this " + this);
        attachSurface();
    }


    //释放播放器资源
    public void releasePlayer() {
        // Null-safe, and nulling the field makes repeated calls harmless and makes a later
        // attachSurface return early.
        if (null != mediaPlayer) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, setDataSource must be called again before anything can play.
        releasePlayer();
    }

    //  播放监听器
    class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * prepareAsync returns at once, so this is the point where playback begins;
         * setLooping(true) then keeps it repeating.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
            // A zero width or height means the size is not known yet, so the previous content size
            // is kept.
            if (videoWidth == 0 || videoHeight == 0) {
                return;
            }
            // The base class gets the video's own size, for example 1920 by 1080, and resizes the
            // texture for the current scale type.
            setContentWidth(videoWidth);
            setContentHeight(videoHeight);
            updateTextureViewSize();
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only the first-rendered-frame event reaches the external listener, and only when one
            // is set.
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what && null != playBackListener) {
                playBackListener.onRenderingStart();
            }
            logInfo(what);
            return false;
        }

        private void logInfo(int what) {
            // Only logs; codes not listed here are ignored.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    Log.i(tag, "onInfo, MEDIA_INFO_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.i(tag, "onInfo, MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.i(tag, "onInfo, MEDIA_INFO_BUFFERING_END");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.i(tag, "onInfo, MEDIA_INFO_BUFFERING_START");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.i(tag, "onInfo, MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.i(tag, "onInfo, MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    Log.i(tag, "onInfo, MEDIA_INFO_SUBTITLE_TIMED_OUT");
                    break;
                case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    Log.i(tag, "onInfo, MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.i(tag, "onInfo, MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.i(tag, "onInfo, MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
            }
        }
    }


    //设置播放源
    public void setDataSource(String path) {
        Log.i(tag, "setDataSource, path " + path + ", this " + this);

        try {
            // Any earlier player is released first, so at most one player is held.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);

            // Listeners are registered before prepareAsync, so onPrepared cannot fire before it
            // has a listener.
            PlayerListener listener = new PlayerListener();
            mediaPlayer.setOnPreparedListener(listener);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setOnErrorListener(listener);
            mediaPlayer.setOnVideoSizeChangedListener(listener);
            mediaPlayer.setOnInfoListener(listener);

            mediaPlayer.setDataSource(path);
            //静音
            mediaPlayer.setVolume(0.0f, 0.0f);
            mediaPlayer.prepareAsync();
            // The surface may be attached while preparation is still running; if the texture is
            // not ready yet, onSurfaceTextureAvailable attaches it later.
            attachSurface();
        } catch (IOException e) {
            e.printStackTrace();
            // A player whose source failed can never play, so it is not kept.
            releasePlayer();
        }
    }

    /**
     * Same flow as the path overload. The start offset and length limit reading to the asset's
     * range within the descriptor's file, and afd is not closed here.
     */
    public void setDataSource(AssetFileDescriptor afd) {
        try {
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);

            PlayerListener listener = new PlayerListener();
            mediaPlayer.setOnPreparedListener(listener);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setOnErrorListener(listener);
            mediaPlayer.setOnVideoSizeChangedListener(listener);
            mediaPlayer.setOnInfoListener(listener);

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            //静音
            mediaPlayer.setVolume(0.0f, 0.0f);
            mediaPlayer.prepareAsync();
            attachSurface();
        } catch (IOException e) {
            e.printStackTrace();
            // A player whose source failed can never play, so it is not kept.
            releasePlayer();
        }
    }

    @Override
    public String toString() {
        // Used in the log lines, giving for example VideoPlayerView@12345, with the hash code in
        // decimal.
        return getClass().getSimpleName() + "@" + hashCode();
    }


    public interface PlaybackListener {

        void onRenderingStart();
    }

    /**
     * Passing null stops rendering-start notifications, because onInfo checks for null before
     * calling.
     */
    public void setPlayBackListener(PlaybackListener playBackListener) {
        this.playBackListener = playBackListener;
    }

}
