/*
 * Keeps one shared MediaPlayer and a playlist of AudioModel items, and runs all playback through
 * them. Callers set path (and usually index, title and audioList), then call playAudio, which
 * releases any earlier player and builds a new one for that path. When a track completes, the
 * completion listener moves index forward through audioList and calls playAudio again, so the list
 * plays in order until its last item, where playback stops and playEnd is set. Pause, resume and
 * seek act on the current player. After each completion the reading fragment, if it exists, is
 * told to refresh its UI.
 */
package com.ralnodor.twsgi.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.service.model.AudioModel;

import java.util.List;

/**
 * 音频工具，封装音频的各种操作
 * <p/>
 * 播放、暂停、继续
 */
public class MediaPlayerUtil {
    /**
     * Created lazily by getInstance; every caller shares the same player, playlist and index
     * through this one object.
     */
    private static MediaPlayerUtil mediaPlayerInstance;
    private MediaPlayer player;
    private String path;
    private String title;
    /**
     * Position of the current track in audioList; playAudio does not read it, only the completion
     * listener and outside callers use it to choose the next path.
     */
    private int index = 0;
    private int duration;
    /**
     * Becomes true only when the last item of the list finishes; each playAudio call resets it to
     * false.
     */
    private Boolean playEnd = false;
    private PlayFinishedCallback callback = null;
    private PlayBufferUpdatedCallback bCallback = null;
    /**
     * 音频播放列表
     */
    private List<AudioModel> audioList;


    /**
     * Synchronized so that two threads reaching the first call together still get a single
     * instance.
     */
    public static synchronized MediaPlayerUtil getInstance() {
        if (mediaPlayerInstance == null)
            mediaPlayerInstance = new MediaPlayerUtil();
        return mediaPlayerInstance;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Boolean getPlayEnd() {
        return playEnd;
    }

    public List<AudioModel> getAudioList() {
        return audioList;
    }

    public void setAudioList(List<AudioModel> audioList) {
        this.audioList = audioList;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void playAudio() {
        playEnd = false;
        //释放上一个播放器
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks until the source at path is ready; a bad path or load error throws
            // into the catch below, and player then stays as a new, unprepared instance.
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // With a list of 3 and index 1, index becomes 2 and the third item plays; with
                    // index 2 (size - 1) playback stops instead. Each playAudio call registers
                    // these listeners again on the new player.
                    if (index != audioList.size() - 1) {
                        //如果当前歌曲不是列表中的最后一首，播放列表中的下一首
                        index = index + 1;
                        path = audioList.get(index).getUrl();
                        title = audioList.get(index).getTitle();
                        playAudio();
                        playEnd = false;
                    } else {
                        //如果当前歌曲是列表中的最后一首，停止播放
                        stop();
                        playEnd = true;
                    }

                    //看该页面是否被初始化出来，若有 则通知fragment切换按钮
                    if (MainTabActivity.instance().fgRead != null) {
                        MainTabActivity.instance().fgRead.getReadFragment().updateUI();
                    }
                }
            });
            /**
             * 缓冲更新时通知回调
             */
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (bCallback != null) {
                        bCallback.playUpdated();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void continuePlay() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                Log.e("Alvin", "play audio err = " + e.toString());
            }

        }
    }

    /**
     * A playing track is simply sought back to 0 on the same player; otherwise the player is
     * rebuilt from path, so path must already be set.
     */
    public void replay() {
        if (player != null && player.isPlaying()) {
            player.seekTo(0);
            return;
        }
        this.playAudio();
    }

    public void pauseAudio() {
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        // These getters return false or 0 when no player exists, so callers can poll them before
        // the first playAudio.
        return player != null ? player.isPlaying() : false;
    }

    public int getTotalTime() {
        return player != null ? player.getDuration() : 0;
    }

    public int getCurrentTime() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Example: at 5000 ms with second = 10, 5000 - 10000 = -5000 is clamped to 0. start() follows
     * the seek, so a paused track resumes.
     */
    public void previous(int second) {
        if (player != null) {
            try {
                int new_position = player.getCurrentPosition() - (second * 1000);
                if (new_position <= 0) {
                    new_position = 0;
                }
                player.seekTo(new_position);
                player.start();
            } catch (Exception e) {
                Log.e("ALVIN", "play previos error = " + e.toString());
            }

        }
    }

    /**
     * Example: at 58000 ms of a 60000 ms track with second = 5, 63000 is clamped to 60000, the end
     * of the track.
     */
    public void forward(int second) {
        if (player != null) {
            try {
                int current_position = player.getCurrentPosition();
                int duration = player.getDuration();
                int new_position = current_position + (second * 1000);
                if (new_position > duration) {
                    new_position = duration;
                }
                player.seekTo(new_position);
                player.start();
            } catch (Exception e) {
                Log.e("ALVIN", "play next error = " + e.toString());
            }

        }
    }

    /**
     * position is in milliseconds. There is no null check here; with no player the call throws,
     * and the catch logs it.
     */
    public void toPosition(final int position, boolean isStart) {
        try {
            player.seekTo(position);
            if (isStart) {
                player.start();
            }
        } catch (Exception e) {
            Log.e("ALVIN", "to position error = " + e.toString());
        }

    }

    private void playend() {
        if (callback != null) {
            callback.playFinished();
        }
    }

    /**
     * Unlike stop, which keeps the player, this releases it and sets it to null, so continuePlay
     * and pauseAudio do nothing until playAudio runs again.
     */
    public void closeMedia() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * The stored callback is only called from playend.
     */
    public void setPlayFinisherCallback(PlayFinishedCallback callback) {
        this.callback = callback;
    }

    public void setPlayBufferUpdateCallback(PlayBufferUpdatedCallback bCallback) {
        this.bCallback = bCallback;
    }

    public interface PlayFinishedCallback {
        void playFinished();
    }

    public interface PlayBufferUpdatedCallback {
        void playUpdated();
    }

}
