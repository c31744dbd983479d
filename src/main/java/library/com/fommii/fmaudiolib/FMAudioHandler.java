/*
 * Wraps one shared Android MediaPlayer behind a lazily created singleton, so callers can stream a
 * URL, pause, resume, seek and read times in milliseconds. playAudiowithURL replaces any earlier
 * player and connects its completion and buffering events to the two optional callbacks. Every
 * other method acts on whichever player that call left in the field. Most player calls sit in try
 * blocks that log and swallow errors, and the getters then fall back to false or 0. A string map
 * is carried along so callers can attach details about the current track.
 */
package library.com.fommii.fmaudiolib;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FMAudioHandler {

    private MediaPlayer player = null;
    private FMAudioHandler() {}
    /**
     * Set by the first call to instance() and returned by every later call.
     */
    private static FMAudioHandler instance = null;
    private Map<String, String> audioInfo = new HashMap<String, String>();
    private PlayFinishedCallback callback = null;
    private PlayBufferUpdatedCallback bCallback = null;

    public static FMAudioHandler instance() {
        if(instance == null) {
            instance = new FMAudioHandler();
        }

        return instance;
    }

    /**
     * The old player is released first, so only one stream plays at a time. prepare() is
     * synchronous, so this call blocks until the URL's stream is ready to start. The listeners are
     * attached after start().
     */
    public void playAudiowithURL(String url) {

        try {
            if(player != null) {
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setDataSource(url);
            player.prepare();
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playend();
                }
            });

            // The buffered percentage is dropped, so the callback only learns that buffering moved
            // on.
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    if(bCallback != null) {
                        bCallback.playUpdated();
                    }
                }
            });

        } catch (Exception e) {
            Log.e("Morgan", "play audio error = " + e.toString());
        }
    }

    public void pauseAudio() {
        if(player != null) {
            player.pause();
        }
    }

    public void playAudio() {
        if(player != null) {
            try {
                player.start();
            } catch (Exception e) {
                Log.e("Morgan", "play audio erro = " + e.toString());
            }
        }
    }

    /**
     * Seconds become milliseconds and the target is clamped at 0. At 3000 ms, previous(5) gives
     * -2000, so it seeks to 0. Playback resumes even if the player was paused.
     */
    public void previous(int seconds) {
        if(player != null) {
            try {
                int currentPosition = player.getCurrentPosition();
                currentPosition = currentPosition - (seconds * 1000);
                if(currentPosition <= 0) {
                    currentPosition = 0;
                }
                player.seekTo(currentPosition);
                player.start();
            } catch (Exception e) {
                Log.e("MORGAN", "play previos error = " + e.toString());
            }
        }
    }

    /**
     * The target is clamped at the duration. At 58000 ms of 60000, forward(5) gives 63000 and
     * seeks to 60000. Like previous, this resumes playback.
     */
    public void forward(int seconds) {
        if(player != null) {
            try {
                int currentPosition = player.getCurrentPosition();
                int totalPosition = player.getDuration();
                currentPosition = currentPosition + (seconds * 1000);
                if(currentPosition > totalPosition) {
                    currentPosition = totalPosition;
                }
                player.seekTo(currentPosition);
                player.start();

            } catch (Exception e) {
                Log.e("MORGAN", "play next error = " + e.toString());
            }
        }
    }

    /**
     * position is in milliseconds, as seekTo expects. With no player yet, the call throws inside
     * the try and the error is only logged.
     */
    public void toPosition(int position, boolean autoPlay) {
        try {
            player.seekTo(position);
            if(autoPlay) {
                player.start();
            }
        } catch (Exception e) {

            Log.e("MORGAN", "to position error = " + e.toString());

        }
    }

    public boolean isPlaying() {
        if(player != null) {
            try {
                return player.isPlaying();
            } catch (Exception e) {
                Log.e("MORGAN", "is playing error = " + e.toString());
            }
        }

        return false;
    }

    /**
     * Returns the duration in milliseconds, or 0 when there is no player or the player throws.
     */
    public int getTotalTime() {
        int totalTime = 0;
        if(player != null) {

            try {
                totalTime = player.getDuration();

            } catch (Exception e) {
                Log.e("MORGAN", "get total total time error = " + e.toString());
            }
        }

        return totalTime;
    }

    public int getCurrentTime() {
        int currentTime = 0;
        if(player != null) {
            try {
                currentTime = player.getCurrentPosition();

            } catch (Exception e) {
                Log.e("MORGAN", "get current time error = " + e.toString());
            }

        }

        return currentTime;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later edits to that map show through
     * getAudioInfo.
     */
    public void setAudioInfo(Map<String, String> info) {
        audioInfo = info;
    }

    public Map<String, String> getAudioInfo() {
        return audioInfo;
    }

    /**
     * Runs from the completion listener set in playAudiowithURL.
     */
    private void playend() {

        if(callback != null) {
            callback.playFinished();
        }
    }

    public void setPlayFinisherCallback(PlayFinishedCallback playFinisherCallback) {
        callback = playFinisherCallback;
    }

    public void setPlayBufferUpdateCallback(PlayBufferUpdatedCallback playBufferUpdateCallback) {
        bCallback = playBufferUpdateCallback;
    }

    public interface PlayFinishedCallback {
        void playFinished();
    }

    public interface PlayBufferUpdatedCallback {
        void playUpdated();
    }
}
