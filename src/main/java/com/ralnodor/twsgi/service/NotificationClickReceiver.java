/*
 * Handles broadcasts from the playback notification's buttons and turns each action string into
 * calls on the shared MediaPlayerUtil. It first cancels the notification whose id comes in the
 * "type" extra, then matches the action: "stop" switches between stopping and restarting the
 * current item, "next" and "last" move index by one within the list and start that item, and
 * "notification_cancelled" asks the reading fragment to close its notification. After a switch or
 * a track change, the reading fragment, when created, is told to update its notification view.
 */
package com.ralnodor.twsgi.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.service.model.AudioModel;

public class NotificationClickReceiver extends BroadcastReceiver {

    /**
     * All of these are overwritten on each onReceive; nothing carries from one broadcast to the
     * next.
     */
    private long time = 0;
    private MediaPlayerUtil mediaPlayerUtil;
    private Context context;
    private int endIndex;
    private int postion;

    public static final String TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        this.context = context;

        mediaPlayerUtil = MediaPlayerUtil.getInstance();
        //获得排列中音频的结尾索引
        endIndex = mediaPlayerUtil.getAudioList().size() - 1;

        //cancel Notification
        int type = intent.getIntExtra(TYPE, -1);
        // -1 is the default when no "type" extra was sent, so only broadcasts carrying an id
        // cancel a notification.
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
        }

        if (action.equals("stop")) {
            //正在播放则停止，否则开始播放
            boolean playOrpause = false;
            if (mediaPlayerUtil.getPlayer() != null && mediaPlayerUtil.isPlaying()) {
                mediaPlayerUtil.stop();
            } else {
                // playAudio builds a fresh player, so this restarts the current item from the
                // beginning rather than resuming.
                mediaPlayerUtil.setPath(mediaPlayerUtil.getAudioList().
                        get(mediaPlayerUtil.getIndex()).getUrl());
                mediaPlayerUtil.playAudio();
                playOrpause = true;
            }

            if (MainTabActivity.instance().fgRead != null) {
                MainTabActivity.instance().fgRead.getReadFragment().
                        updateUIByRemoteView(playOrpause);
            }
        }

        //当前音频不是最后一个时才能播放下一个音频
        if (action.equals("next") && mediaPlayerUtil.getCurrentTime() != 0
                && mediaPlayerUtil.getIndex() < endIndex) {
            Log.e("SHAWN", "onReceive = " + action);
            //1.停止当前音频播放

            mediaPlayerUtil.stop();

            // 如果当前音频不是最后一个，获取后一个，并播放应用
            postion = mediaPlayerUtil.getIndex() + 1;
            //0.修改当前音频集合和音频的索引

            mediaPlayerUtil.setIndex(postion);
            mediaPlayerUtil.setPath(mediaPlayerUtil.getAudioList().get(postion).getUrl());
            mediaPlayerUtil.setTitle(mediaPlayerUtil.getAudioList().get(postion).getTitle());
            //2.播放当前音频

                mediaPlayerUtil.playAudio();

            //3.更新Notification
            if (MainTabActivity.instance().fgRead != null) {
                // The fragment gets the new index before it redraws the notification as playing.
                MainTabActivity.instance().fgRead.getReadFragment().setLastPlayPosition(postion);
                MainTabActivity.instance().fgRead.getReadFragment().updateUIByRemoteView(true);
            }
        }

        //当前音频不是第一个时才能播放前一个音频
        if (action.equals("last") && mediaPlayerUtil.getCurrentTime() != 0
                && mediaPlayerUtil.getIndex() > 0) {
            Log.e("SHAWN", "onReceive = " + action);
            //1.停止当前音频播放
            mediaPlayerUtil.stop();
            //0.修改当前音频集合和音频的索引
            postion = mediaPlayerUtil.getIndex() - 1;
            mediaPlayerUtil.setIndex(postion);
            mediaPlayerUtil.setPath(mediaPlayerUtil.getAudioList().get(postion).getUrl());
            mediaPlayerUtil.setTitle(mediaPlayerUtil.getAudioList().get(postion).getTitle());
            //2.播放当前音频
                mediaPlayerUtil.playAudio();
            //3.更新Notification
            if (MainTabActivity.instance().fgRead != null) {
                MainTabActivity.instance().fgRead.getReadFragment().setLastPlayPosition(postion);
                MainTabActivity.instance().fgRead.getReadFragment().updateUIByRemoteView(true);
            }
        }

        if (action.equals("notification_cancelled") && MainTabActivity.instance().fgRead != null) {
            MainTabActivity.instance().fgRead.getReadFragment().closeNotification();
        }
    }
}
