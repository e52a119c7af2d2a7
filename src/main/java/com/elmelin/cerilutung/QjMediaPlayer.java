package com.elmelin.cerilutung;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;

/**
 * Holds one MediaPlayer for one path at a time. mCurrentPath records the file mMediaPlayer was
 * built from, so repeated calls with the same path reuse the existing player.
 */
public class QjMediaPlayer implements MediaPlayer.OnCompletionListener {
    /** Member variables **/
    private static final String TAG = QjMediaPlayer.class.getSimpleName();
    private static ZipResourceFile zip_resource_file = null;
    private final Context mContext;

    private MediaPlayer mMediaPlayer;
    private float mLeftVolume;
    private float mRightVolume;
    private boolean mPaused;
    private String mCurrentPath;

    /** public methods **/
    public QjMediaPlayer(final Context context) {
        mContext = context;
        initData();

        // Paths that start with "/" are read from the app's main expansion file,
        // main.<versionCode>.<packageName>.obb in the OBB folder, opened once.
        if (zip_resource_file == null) {
            try {
                zip_resource_file = new ZipResourceFile(new File(context.getObbDir(), "main."
                        + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
                        + "." + context.getPackageName() + ".obb").getPath());
            } catch (Exception e) {
                Log.e(TAG, "expansion file not opened: " + e.getMessage());
            }
        }
    }

    // Called when playback completes; resets the player and notifies native code.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is reset to idle and no longer holds the file, so the path is cleared and the
        // next play of it builds a new player.
        mMediaPlayer.reset();
        mCurrentPath = null;
        onCompletionCallback();
    }

    public void preloadMedia(String path) {
        // The player is rebuilt only when there is no current path or the path differs. The old
        // player is released first, so only one player is held at a time.
        if ((mCurrentPath == null) || (!mCurrentPath.equals(path))) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            // createMediaplayer returns null on failure; the path is then not recorded, so later
            // calls with the same path try again.
            mMediaPlayer = createMediaplayer(path);
            mCurrentPath = (mMediaPlayer != null) ? path : null;
        }
	}
	
	public void unloadMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

		// initData also clears the cached path and restores both volumes to 0.5, so the next load
		// starts from the defaults.
		initData();
	}

    public void playMedia(String path, boolean isLoop) {
        // open asset
        preloadMedia(path);

        // check if null
        if (mMediaPlayer == null) {
            Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            // set the looping state
            mMediaPlayer.setLooping(isLoop);

            // check the playing state
            try {
                // After pauseMedia, play restarts from the beginning; resumeMedia continues
                // instead. A playing player is only rewound, and any other player is started.
                if (mPaused) {
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.start();
                } else if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.seekTo(0);
                } else {
                    mMediaPlayer.start();
                }

                mMediaPlayer.setLooping(isLoop);
                mPaused = false;

            } catch (Exception e) {
                // start() or seekTo() in a state the player rejects throws IllegalStateException,
                // which lands here and leaves mPaused unchanged.
                Log.e(TAG, "playBackgroundMusic: error state");
            }
        }
    }

    public void stopMedia() {
        if(mMediaPlayer != null) {
            // After stop(), the player must be prepared again before start(), so it is prepared
            // here and playMedia can start it.
            mMediaPlayer.stop();
            mPaused = false;

            try {
                mMediaPlayer.prepare();
            } catch ( Exception e ) {
                Log.e(TAG, "stopMedia: error state");
            }
        }
    }

    public void pauseMedia() {
        if( mMediaPlayer != null) {

            // Pausing happens only while playing, so mPaused is true only for a player that was
            // actually paused.
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
                mPaused = true;
            }
        }
    }

    public void resumeMedia() {
        if( mMediaPlayer != null) {

            if (mPaused) {
                mMediaPlayer.start();
                mPaused = false;
            }
        }
    }

    public void rewindMedia() {
        if( mMediaPlayer != null) {

            mMediaPlayer.stop();

            try {
                // prepare() is required after stop() before seekTo() or start().
                mMediaPlayer.prepare();
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
                mPaused = false;
            } catch ( Exception e ) {
                Log.e(TAG, "rewindMedia: error state");
            }
        }
    }

    public boolean isMediaPlaying() {
        boolean ret;

        if( mMediaPlayer == null) {
            ret = false;
        } else {
            ret = mMediaPlayer.isPlaying();
        }

        return ret;
    }

    public void end() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        initData();
    }

    /**
     ** Getter & Setter
     **/
    public float getVolume() {
        // Averages both channels, e.g. 0.5 and 0.5 give 0.5. With no player it reports 0, though
        // the stored volumes are kept.
        return (mMediaPlayer != null) ? (mLeftVolume + mRightVolume) / 2 : 0;
    }

    public void setVolume(float volume) {
        // Clamps the value to 0..1, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0. It is stored even
        // without a player, and createMediaplayer applies it to the next one.
        mLeftVolume = mRightVolume = volume;

        if (mLeftVolume < 0.0f)
        {
            mLeftVolume = 0.0f;
        }
        if (mLeftVolume > 1.0f)
        {
            mLeftVolume = 1.0f;
        }
        if (mRightVolume < 0.0f)
        {
            mRightVolume = 0.0f;
        }
        if (mRightVolume > 1.0f)
        {
            mRightVolume = 1.0f;
        }

        if(mMediaPlayer != null) {
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    /**
     * private methods
     */
    private void initData() {
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        mMediaPlayer = null;
        mPaused = false;
		mCurrentPath = null;
	}
	
    // open asset manager and create media player
    private MediaPlayer createMediaplayer(String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            // Paths starting with "/" are read from the expansion zip under "assets/" + path, e.g.
            // "/bgm.ogg" becomes "assets//bgm.ogg". Other paths come from the APK assets.
            if (path.startsWith("/")) {
                AssetFileDescriptor afd_music = zip_resource_file.getAssetFileDescriptor("assets/" + path);
                FileInputStream fis = afd_music.createInputStream();
                mediaPlayer.setDataSource(fis.getFD(), afd_music.getStartOffset(), afd_music.getLength());
                fis.close();
            } else {
                AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }

            // Prepared synchronously, so the caller blocks until the media is ready. Volume and
            // the listener are set only if this succeeds.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);
            mediaPlayer.setOnCompletionListener(this);
        }
        catch(Exception e) {
            // Any failure releases the player and yields null instead of throwing, and callers
            // check for null.
            mediaPlayer.release();
            mediaPlayer = null;
            Log.e(TAG, "error: " + e.getMessage(), e);
        }

        return mediaPlayer;
    }

    /**
     * Implemented in native code and called from onCompletion, which MediaPlayer does not invoke
     * while looping.
     */
    private static native void onCompletionCallback();
}
