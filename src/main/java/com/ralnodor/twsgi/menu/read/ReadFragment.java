/*
 * Presents three tabs of audio items (read, person and new person) that are loaded page by page
 * from a POST API, and plays them through the shared MediaPlayerUtil singleton with an in-page
 * audio bar and a custom notification. viewDisplay, selectTab and onRefresh reset the cursors and
 * lists and call requestReadDataNew. Its callback fills arr_* and the matching audio lists through
 * parseDataNew, then redraws list_read or the expandable list. Tapping a row hands the player the
 * tab's audio list and calls doNewAction. doNewAction starts playback, starts the one-second
 * progress poll, opens the audio bar and calls updateUI, which requests audio focus and reposts
 * the notification. The notification buttons broadcast the "stop", "next", "last" and
 * "notification_cancelled" actions that onViewCreated registers a receiver for, and onDestroyView
 * unregisters that receiver again.
 */
package com.ralnodor.twsgi.menu.read;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.dataobject.DataObject;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;
import com.fommii.android.framework.ui.FMIndexPath;
import com.fommii.android.framework.ui.FMListView;
import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.MainTabActivity;
import com.ralnodor.twsgi.MyFragment;
import com.ralnodor.twsgi.R;
import com.ralnodor.twsgi.service.MediaPlayerUtil;
import com.ralnodor.twsgi.service.NotificationClickReceiver;
import com.ralnodor.twsgi.service.model.AudioModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the scroll listener for both list_read and listExpand and as the swipe layout's
 * refresh listener, so its callbacks branch on select_status to tell which list is in view.
 */
public class ReadFragment extends MyFragment implements
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener  {

    /**
     * Page size sent as data_num with every list request.
     */
    private static int GetDataCounts = 10;
    /**
     * Current tab. It picks the array, the paging cursor, the audio list and the request type used
     * by each fetch, parse and row click. The tab buttons carry tags 1, 2 and 3, which selectTab
     * maps to sRead, sNewPerson and sPerson.
     */
    private enum ReadStatus {
        sRead/*閱讀*/,
        sPerson/*人物*/,
        sNewPerson/*新人物*/
    }

    /**
     * getItemView builds a new holder for each inflated row, so these holders only group that
     * row's view lookups.
     */
    static class ListReadViewHolder {
        TextView txt_title;
        TextView txt_date;
        ImageView img_play;
    }
    static class ListPersonViewHolder {
        TextView txt_title;
        TextView txt_date;
        ImageView img_play;
    }
    /**
     * Rebuilt by initRemoteView on every notification update, so it always reflects the player's
     * current index and state.
     */
    private RemoteViews contentView;
    private ExpandableListView listExpand;
    private AudioManager mAudioManager;
    private MediaPlayerUtil mediaPlayerUtil;//音樂操作工具類
    private Notification notification;
    private int thisPosition;//當前播放歌曲的位置
    /**
     * Channel id given to both builders; on API 26 and above the channel is created under this id
     * before the notification is built.
     */
    String channelId = "twsgi_channelId";

    /**
     * True only for the duration of the updateUI call inside doNewAction. While it is true,
     * initRemoteView shows the stop icon whatever isPlaying reports.
     */
    private Boolean forcePlaying = false;
    /**
     * rmtPlaying and rmtEvent are set only inside updateUIByRemoteView's runnable. While rmtEvent
     * is true, the notification icon and the play/pause button follow rmtPlaying instead of the
     * player's own state.
     */
    private Boolean rmtPlaying = false;
    private Boolean rmtEvent = false;

    private ListReadViewHolder readHolder = null;
    private ListPersonViewHolder personHolder = null;
    private NewPersonAdapter newPersonAdapter = null;

    /**
     * Shown only for requests made with isrefresh true; it is cancelled on both failure and
     * finish.
     */
    private ProgressDialog dialog = null;
    private Handler mHandlerProgress = new Handler();
    /**
     * Reposts itself every 1000 ms until endProgressHandler removes it. It redraws only while
     * audio is playing, but it keeps polling while audio is paused.
     */
    private Runnable runProgress = new Runnable() {
        @Override
        public void run() {
            if (MediaPlayerUtil.getInstance().isPlaying()) {
                updateProgressData();
            }
            mHandlerProgress.postDelayed(this, 1000);
        }
    };

    private Button btn_tab_read = null;
    private Button btn_tab_person = null;
    private Button btn_tab_new_person = null;
    private FMListView list_read = null;
    /**
     * For the read and person tabs the array holds at most one DataObject, whose "news" list grows
     * with each page. arr_new_person holds one DataObject per group in the response.
     */
    private List<DataObject> arr_read = new ArrayList<>();
    private List<DataObject> arr_person = new ArrayList<DataObject>();
    private List<DataObject> arr_new_person = new ArrayList<DataObject>();
    private ReadStatus select_status = ReadStatus.sRead;

    private LinearLayout audio_bar = null;
    private TextView txtTitle = null;
    private TextView txtSubTitle = null;
    private TextView txtStartTime = null;
    private TextView txtEndTime = null;

    private ImageButton btnPrevious = null;
    private ImageButton btnBack = null;
    private ImageButton btnForward = null;
    private ImageButton btnNext = null;
    private ImageButton btnPlayPause = null;
    private ImageButton btnMin = null;
    private ImageButton btnMax = null;
    private View viewPrevious = null;
    private View viewForward = null;
    private View viewBack = null;
    private View viewNext = null;
    private View viewPlayPause = null;
    private FrameLayout frameMin = null;

    private SeekBar seekBar = null;

    /**
     * Remembers whether the bar was expanded, so onResume can restore it while audio is still
     * playing.
     */
    private boolean showAudioBar = false;

    /**
     * Paging cursors hold the read_id of the last item parsed for each tab and are sent back as
     * read_id to fetch the next page; 0 means the first page, and no read_id is sent. The
     * total*page fields keep the last item's total_page, and onScrollStateChanged stops paging
     * once a tab's cursor equals its total.
     */
    private int lastReadID = 0;
    private int lastPersonID = 0;
    private int lastNewPersonID = 0;
    private int totalReadpage = 0;
    private int totalPersonpage = 0;
    private int totalNewPersonpage = 0;

    private Activity act = null;
    private View footerView = null;
    /**
     * Set when the last row comes into view and cleared once the next-page request has been sent.
     */
    private boolean isLastRow = false;
    SwipeRefreshLayout mSwipeLayout = null;

    /**
     * Index of the one expanded group in listExpand, or -1 when none is open.
     */
    private int prevExpand = -1;
    /**
     * 2 while the user drags the seek bar, 1 otherwise. beforeTouchPlayStatus stores 2 if audio
     * was playing when the drag began, so the drag can resume it.
     */
    private int seekBarTouchStatus = 1;
    private int beforeTouchPlayStatus = 1;
    /**
     * Section of the item last started by doNewAction, reused when the bar's previous and next
     * buttons step through the list.
     */
    private int lastPlaySection = 0;

    private NotificationClickReceiver receiver;
    /**
     * Audio lists in the same order as each tab's rows, so a row index is also the index into the
     * player's list. The new person list is rebuilt from one group on each child click.
     */
    private List<AudioModel> audioReadList = new ArrayList<AudioModel>();
    private List<AudioModel> audioPersonList = new ArrayList<>();
    private List<AudioModel> audioNewPersonList = new ArrayList<>();

    /**
     * First visible position and top offset saved while scrolling; setExpandList restores them
     * with setSelectionFromTop.
     */
    int listPos = 0;
    int offSetY = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        act = this.getActivity();
        mediaPlayerUtil = MediaPlayerUtil.getInstance();

        btn_tab_read = view.findViewById(R.id.btn_tab_read);
        btn_tab_person = view.findViewById(R.id.btn_tab_person);
        btn_tab_new_person = view.findViewById(R.id.btn_tab_new_person);
        // Tags are read back by selectTab: 1 read, 2 new person, 3 person.
        btn_tab_read.setTag(1);
        btn_tab_new_person.setTag(2);
        btn_tab_person.setTag(3);
        btn_tab_read.setOnClickListener(tab_listener);
        btn_tab_person.setOnClickListener(tab_listener);
        btn_tab_new_person.setOnClickListener(tab_listener);

        this.setExpandList();

        list_read = view.findViewById(R.id.list_read);
        // Read and person rows hand the player their tab's audio list before playing the row.
        // Because parseDataNew adds audio models in row order, the row index is valid in that
        // list.
        list_read.delegate = new FMListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View v, FMIndexPath index) {
                if(select_status == ReadStatus.sRead) {
                    mediaPlayerUtil.setAudioList(audioReadList);
                    doNewAction(index.section, index.row);
                    btnPlayPause.setSelected(true);
                } else if(select_status == ReadStatus.sNewPerson){
                    // new person rows are played from listExpand
                } else {
                    mediaPlayerUtil.setAudioList(audioPersonList);
                    doNewAction(index.section, index.row);
                    btnPlayPause.setSelected(true);
                }
            }
        };
        list_read.dataSource = new FMListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter, int section) {
                // Rows in the read and person tabs come from the single aggregated "news" list. On
                // the new person tab list_read is hidden, and the count is the number of groups.
                if(select_status == ReadStatus.sRead) {
                    return arr_read.size() > 0 ?
                            ((List<DataObject>)arr_read.get(0).getVariable("news")).size() : 0;
                } else if(select_status == ReadStatus.sNewPerson) {
                    return arr_new_person.size();
                }
                return arr_person.size() > 0 ?
                        ((List<DataObject>)arr_person.get(0).getVariable("news")).size() : 0;
            }

            @Override
            public View getItemView(FMListView view, View convertView, FMIndexPath index) {
                // A new view is inflated on every call and convertView is not reused. Read rows
                // show "category" and person rows show "title".
                View v = null;
                DataObject obj = new DataObject();
                if(select_status == ReadStatus.sRead) {
                    v = act.getLayoutInflater().inflate(R.layout.cell_read, null);
                    readHolder = new ListReadViewHolder();
                    readHolder.txt_title = v.findViewById(R.id.txt_title);
                    readHolder.txt_date = v.findViewById(R.id.txt_date);
                    readHolder.img_play = v.findViewById(R.id.img_play);

                    // Picks the row from the aggregated news list when the array and its list are
                    // both non-empty; otherwise it falls back to an empty DataObject.
                    obj = arr_read.size() > 0 ? ((List<DataObject>)arr_read.get(0).getVariable("news")).size() >
                            0 ? ((List<DataObject>)arr_read.get(0).getVariable("news"))
                            .get(index.row) : new DataObject() : new DataObject();

                    readHolder.txt_title.setText(obj.getVariable("category").toString());
                    readHolder.txt_date.setText(obj.getVariable("news_date").toString());
                    readHolder.img_play.setVisibility(View.VISIBLE);
                    // The play icon stays visible only when "button" parses as true,
                    // case-insensitively. For example "true" or "TRUE" shows it, while "false",
                    // "1" or any other text hides it.
                    if(obj.getVariable("button").equals(null) ||
                            obj.getVariable("button") == null ||
                            !Boolean.parseBoolean(obj.getVariable("button").toString())) {
                        readHolder.img_play.setVisibility(View.GONE);
                    }
                }
                else {
                    if(select_status == ReadStatus.sNewPerson) {
                        return null;
                    }
                    v = act.getLayoutInflater().inflate(R.layout.cell_person, null);
                    personHolder = new ListPersonViewHolder();
                    personHolder.txt_title = v.findViewById(R.id.txt_title);
                    personHolder.txt_date = v.findViewById(R.id.txt_date);
                    personHolder.img_play = v.findViewById(R.id.img_play);

                    obj = arr_person.size() > 0 ? ((List<DataObject>)arr_person.get(0).getVariable("news")).size() >
                            0 ? ((List<DataObject>)arr_person.get(0).getVariable("news"))
                            .get(index.row) : new DataObject() : new DataObject();
                    personHolder.txt_title.setText(obj.getVariable("title").toString());
                    personHolder.txt_date.setText(obj.getVariable("news_date").toString());
                    personHolder.img_play.setVisibility(View.VISIBLE);
                    if(obj.getVariable("button").equals(null) ||
                            obj.getVariable("button") == null ||
                            !Boolean.parseBoolean(obj.getVariable("button").toString())) {
                        personHolder.img_play.setVisibility(View.GONE);
                    }
                }
                return v;
            }

            @Override
            public View getSectionView(FMListView view, View convertView, int section) {
                return null;
            }
        };
        // The fragment also listens to listExpand, so onScroll serves both lists.
        list_read.setOnScrollListener(this);

        if(footerView == null) {
            footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
            // Not selectable: a tap on the loading row has no item to play.
            list_read.addFooterView(footerView, null, false);
            footerView.setVisibility(View.GONE);
        }

        mSwipeLayout = view.findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);

        // Loads the first page of the current tab, or clears the lists when not logged in.
        this.viewDisplay();

        audio_bar = view.findViewById(R.id.audio_bar);
        // Giving the control area a click listener makes it clickable, so taps on it are consumed
        // there.
        view.findViewById(R.id.audio_bar_control).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        btnMax = view.findViewById(R.id.btn_max);
        btnMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAudioBar(true);
            }
        });
        txtTitle = view.findViewById(R.id.txt_title);
        txtSubTitle = view.findViewById(R.id.txt_subtitle);
        txtStartTime = view.findViewById(R.id.txt_starttime);
        txtEndTime = view.findViewById(R.id.txt_endtime);
        btnPrevious = view.findViewById(R.id.btn_previous);
        viewPrevious = view.findViewById(R.id.view_previous);
        // Calls previous(15) on the player, marks the button as playing and redraws the times and
        // seek bar at once rather than waiting for the poll.
        viewPrevious.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnPlayPause.setSelected(true);
                            mediaPlayerUtil.previous(15);
                            updateProgressData();
                        }
                    }
        );
        btnBack = view.findViewById(R.id.btn_back);
        viewBack = view.findViewById(R.id.view_back);
        // Moves to the previous item in the player's current list. At index 0 nothing happens.
        viewBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int section = lastPlaySection;
                        int position = mediaPlayerUtil.getIndex();
                        if(position != 0) {
                            position--;
                            doNewAction(section, position);
                        }
                    }
                });
        btnPlayPause = view.findViewById(R.id.btn_play);
        viewPlayPause = view.findViewById(R.id.view_play);
        // Pausing also stops the progress poll. Resuming uses continuePlay when the position is
        // past 0 and playAudio when it is still at the start. updateUI then reposts the
        // notification with the new icon.
        viewPlayPause.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mediaPlayerUtil.isPlaying()) {
                            mediaPlayerUtil.pauseAudio();
                            endProgressHandler();
                            btnPlayPause.setSelected(false);
                        } else {
                            if(mediaPlayerUtil.getPlayer().getCurrentPosition() > 0) {
                                mediaPlayerUtil.continuePlay();
                            } else {
                                mediaPlayerUtil.playAudio();
                            }

                            startProgressHandler();
                            btnPlayPause.setSelected(true);
                        }
                        updateUI();
                    }
                }
        );
        btnNext = view.findViewById(R.id.btn_next);
        viewNext = view.findViewById(R.id.view_next);
        // Moves to the next item unless the index is already the last. With 10 items, a tap at
        // index 9 does nothing, while a tap at index 4 plays index 5.
        viewNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int section = lastPlaySection;
                            int position = mediaPlayerUtil.getIndex();
                            if(position != mediaPlayerUtil.getAudioList().size() - 1) {
                                position++;
                                doNewAction(section, position);
                            }
                        }
            }
        );
        btnForward = view.findViewById(R.id.btn_forward);
        viewForward = view.findViewById(R.id.view_forward);
        // Calls forward(15) on the player and redraws the progress at once.
        viewForward.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnPlayPause.setSelected(true);
                            mediaPlayerUtil.forward(15);
                            updateProgressData();
                        }
                    }
        );
        btnMin = view.findViewById(R.id.btn_min);
        btnMin.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayAudioBar(false);
                    }
                });
        frameMin = view.findViewById(R.id.frame_min);
        frameMin.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            displayAudioBar(false);
                        }
                    });
        // Only drags seek the player. setProgress calls from updateProgressData arrive with
        // seekBarTouchStatus 1, so they redraw without moving playback.
        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(seekBarTouchStatus == 2) {
                                mediaPlayerUtil.toPosition(progress, false);
                            }
                            updateProgressData();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            seekBarTouchStatus = 2;
                            beforeTouchPlayStatus = mediaPlayerUtil.isPlaying() ? 2 : 1;
                            mediaPlayerUtil.pauseAudio();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Resumes only if audio was playing when the drag started; a paused
                            // track stays paused after seeking.
                            seekBarTouchStatus = 1;
                            if(beforeTouchPlayStatus == 2){
                                mediaPlayerUtil.continuePlay();
                            }
                        }
                    }
        );
        // When a track ends, the button flips to its play state and the final position is drawn.
        mediaPlayerUtil.setPlayFinisherCallback(
                new MediaPlayerUtil.PlayFinishedCallback() {
                    @Override
                    public void playFinished() {
                        btnPlayPause.setSelected(false);
                        updateProgressData();
                    }
                });

        // The same receiver is registered for the four actions that the notification's buttons
        // broadcast from initRemoteView.
        receiver = new NotificationClickReceiver();
        act.registerReceiver(receiver, new IntentFilter("next"));
        act.registerReceiver(receiver, new IntentFilter("stop"));
        act.registerReceiver(receiver, new IntentFilter("last"));
        act.registerReceiver(receiver, new IntentFilter("notification_cancelled"));

        // On login success the lists reload, also while another tab is shown.
        IntentFilter intentFilter = new IntentFilter(Constants.kLoginSuccess);
        act.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Runs on every updateUI. It requests audio focus for music, records the player's index and
     * reposts the notification.
     */
    private void initView() {
        //获取音频管理器
        mAudioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        //获取音频焦点,音乐不会和别的音乐叠加播放
        mAudioManager.requestAudioFocus(MainTabActivity.instance().getAudioFocusChange(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayerUtil = MediaPlayerUtil.getInstance();
        if (mediaPlayerUtil!=null){
            thisPosition = mediaPlayerUtil.getIndex();
        }
        initNotificationBar();
    }
    /**
     * 初始化通知栏
     */
    private void initNotificationBar() {
        initRemoteView();
        NotificationManager mNotificationManager = (NotificationManager)
                act.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        Intent intent = new Intent(act, NotificationClickReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(act, R.string.app_name, intent, PendingIntent.FLAG_IMMUTABLE);
        //版本兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            NotificationChannel mChannel = new NotificationChannel(channelId,"twsgi"
                    , NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("twsgi_channel");
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(act,channelId);
            builder.setContentIntent(pendingIntent)
                    .setCustomBigContentView(contentView)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.notification_logo)
                    .build();
            notification = builder.build();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId,"twsgi"
                    , NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("twsgi_channel");
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(act,channelId);
            builder.setContentIntent(pendingIntent)
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(contentView)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(act,channelId);
            builder.setCustomBigContentView(contentView)
                    .setCustomContentView(contentView)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            notification = builder.build();
        }
        // Replaces any flags the builder set with FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * 初始化RemoteView
     */
    private void initRemoteView() {
        contentView = new RemoteViews(act.getPackageName(), R.layout.layout_music_notification);
        contentView.setTextViewText(R.id.txt_title, mediaPlayerUtil.getAudioList().
                get(mediaPlayerUtil.getIndex()).getTitle());
        contentView.setTextViewText(R.id.txt_subtitle, mediaPlayerUtil.getAudioList().
                get(mediaPlayerUtil.getIndex()).getSubTitle());

        if (mediaPlayerUtil.getIndex() == 0){
            contentView.setImageViewResource(R.id.btn_back, R.mipmap.icon_playprevious_dark);
        }else {
            contentView.setImageViewResource(R.id.btn_back, R.mipmap.icon_playprevious);
        }

        if (mediaPlayerUtil.getIndex() == mediaPlayerUtil.getAudioList().size() -1){
            contentView.setImageViewResource(R.id.btn_next, R.mipmap.icon_playnext_dark);
        }else {
            contentView.setImageViewResource(R.id.btn_next, R.mipmap.icon_playnext);
        }

        if (rmtEvent) {
            if(rmtPlaying) {
                contentView.setImageViewResource(R.id.btn_play, R.mipmap.icon_stop);
            } else {
                contentView.setImageViewResource(R.id.btn_play, R.mipmap.icon_play);
            }
        } else {
            if(mediaPlayerUtil.isPlaying()) {
                contentView.setImageViewResource(R.id.btn_play, R.mipmap.icon_stop);
            } else {
                contentView.setImageViewResource(R.id.btn_play, R.mipmap.icon_play);
            }
        }
        if(forcePlaying) {
            contentView.setImageViewResource(R.id.btn_play, R.mipmap.icon_stop);
        }

        // All four PendingIntents use request code 0, but each has a different action, so the
        // system keeps them as separate broadcasts.
        Intent stopIntent = new Intent("stop");
        //点击通知栏视图,发送停止广播信息
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(act, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.view_play, stopPendingIntent);

        Intent nextIntent = new Intent("next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(act, 0, nextIntent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.view_next, nextPendingIntent);

        Intent lastIntent = new Intent("last");
        PendingIntent lastPendingIntent = PendingIntent.getBroadcast(act, 0, lastIntent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.view_back, lastPendingIntent);

        Intent clearIntent = new Intent("notification_cancelled");
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(act,0,clearIntent,PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.view_close,clearPendingIntent);
    }
    public AudioManager getAudioManager(){
        return mAudioManager;
    }

     /**
     * 操作完成后UI更新
     */
    public void updateUI() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView();
                mediaPlayerUtil = MediaPlayerUtil.getInstance();
                if(mediaPlayerUtil.getPlayEnd()) {
                    // The focus that initView asked for is kept until the list has played out.
                    mAudioManager.abandonAudioFocus(MainTabActivity.instance().getAudioFocusChange());
                    displayAudioBar(false);
                }
                updateProgressData();
            }
        });
    }

     /**
     * 操作完成后UI更新
      * @param isRemotePlaying 遠端控制是否為播放狀態
     */
    public void updateUIByRemoteView(Boolean isRemotePlaying) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rmtEvent = true;
                rmtPlaying = isRemotePlaying;
                initView();
                mediaPlayerUtil = MediaPlayerUtil.getInstance();
                if(mediaPlayerUtil.getPlayEnd()) {
                    // The focus that initView asked for is kept until the list has played out.
                    mAudioManager.abandonAudioFocus(MainTabActivity.instance().getAudioFocusChange());
                    displayAudioBar(false);
                }
                updateProgressData();
                rmtEvent = false;
            }
        });
    }

    /**
     * Pauses playback, gives up audio focus, removes the notification by its id and collapses the
     * bar. It uses mAudioManager, which is set only by an earlier initView.
     */
    public void closeNotification() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaPlayerUtil = MediaPlayerUtil.getInstance();
                mediaPlayerUtil.pauseAudio();
                mAudioManager.abandonAudioFocus(MainTabActivity.instance().getAudioFocusChange());
                NotificationManager notificationManager = (NotificationManager)
                        act.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.app_name);
                displayAudioBar(false);
            }
        });
    }

    /**
     * 重置index
     * @param position
     */
    public void setLastPlayPosition(int position) {
        mediaPlayerUtil.setIndex(position);
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mediaPlayerUtil.isPlaying()) {
            displayAudioBar(showAudioBar);
            btnPlayPause.setSelected(mediaPlayerUtil.isPlaying());
        } else {
            audio_bar.setVisibility(View.GONE);
            btnMax.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the position and duration from the player and redraws the seek bar, times, titles and
     * end-of-list icons. Any exception, such as an index outside the audio list, is logged and the
     * rest of the update is skipped.
     */
    private void updateProgressData(){
        try {
            int position = mediaPlayerUtil.getCurrentTime();
            int duration = mediaPlayerUtil.getTotalTime();
            seekBar.setProgress(position);
            seekBar.setMax(duration);
            txtStartTime.setText(Constants.convertAudioTime(position));
            txtEndTime.setText(Constants.convertAudioTime(duration));
            if(rmtEvent) {
                btnPlayPause.setSelected(rmtPlaying);
            } else {
                btnPlayPause.setSelected(mediaPlayerUtil.isPlaying());
            }
            txtTitle.setText(mediaPlayerUtil.getAudioList().
                    get(mediaPlayerUtil.getIndex()).getTitle());
            txtSubTitle.setText(mediaPlayerUtil.getAudioList().
                    get(mediaPlayerUtil.getIndex()).getSubTitle());
            if (mediaPlayerUtil.getIndex() == 0){
                btnBack.setBackgroundResource(R.mipmap.icon_playprevious_dark);
            }else {
                btnBack.setBackgroundResource(R.mipmap.icon_playprevious);
            }
            if (mediaPlayerUtil.getIndex() == mediaPlayerUtil.getAudioList().size() -1){
                btnNext.setBackgroundResource(R.mipmap.icon_playnext_dark);
            }else {
                btnNext.setBackgroundResource(R.mipmap.icon_playnext);
            }
        } catch(Exception e) {
            Log.e("CORWIN","Exception : " + e.toString());
        }
    }

    /**
     * Exactly one of the full bar and the expand button is visible. Progress is redrawn only when
     * the bar opens.
     */
    public void displayAudioBar(Boolean show) {
        showAudioBar = show;
        audio_bar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnMax.setVisibility(show ? View.GONE : View.VISIBLE);
        if(show){
            updateProgressData();
        }
    }

    @Override
    protected void viewDidAppear(ViewGroup container) {
        super.viewDidAppear(container);

        fragmentBar.setVisibility(View.GONE);
    }

    /**
     * Re-runs viewDisplay on each login-success broadcast, which reloads the current tab.
     */
    public BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewDisplay();
        }
    };

    /**
     * Binds the new person groups to listExpand, reopens the last expanded group and installs the
     * group and child listeners.
     */
    private void setExpandList() {
        this.listExpand = view.findViewById(R.id.list_expand);
        this.listExpand.setOnScrollListener(this);

        newPersonAdapter = new NewPersonAdapter(arr_new_person, this.getActivity());
        this.listExpand.setAdapter(newPersonAdapter);
        newPersonAdapter.notifyDataSetChanged();
        if (prevExpand != -1) {
            this.listExpand.expandGroup(prevExpand);
        }
        // Keeps at most one group open. With group 1 open, expanding group 3 collapses 1 and sets
        // prevExpand to 3; re-expanding the open group changes nothing.
        this.listExpand.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != prevExpand) {
                    if(prevExpand != -1){
                        listExpand.collapseGroup(prevExpand);
                    }
                }
                prevExpand = groupPosition;
            }
        });
        // Returning false leaves the default expand and collapse handling in place.
        this.listExpand.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        this.listExpand.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {
                        int section = groupPosition;
                        int row = childPosition;

                        // When the tapped row lies past the end of the group's news, and a next
                        // group exists, playback starts at row 0 of that next group. For example,
                        // with 5 items in group 0, row 5 becomes section 1, row 0.
                        List<DataObject> allData = (List<DataObject>)arr_new_person.get(groupPosition).getVariable("news");
                        if(allData.size() <= row && arr_new_person.size() > groupPosition + 1) {
                            section = groupPosition + 1;
                            row = 0;
                            allData = (List<DataObject>)arr_new_person.get(section).getVariable("news");
                        }
                        // The player list is rebuilt from the whole chosen group, with ids 0 to
                        // n-1, so row indexes it directly.
                        audioNewPersonList.clear();
                        for(int i = 0; i < allData.size(); i++){
                            AudioModel audioModel = new AudioModel();
                            audioModel.setId(i);
                            audioModel.setTitle(allData.get(i).getVariable("title").toString());
                            audioModel.setSubTitle(allData.get(i).getVariable("category").toString());
                            audioModel.setUrl(allData.get(i).getVariable("audio").toString());
                            audioNewPersonList.add(audioModel);
                        }
                        mediaPlayerUtil.setAudioList(audioNewPersonList);
                        doNewAction(section, row);
                        btnPlayPause.setSelected(true);
                        // Returning true marks the child click as handled.
                        return true;
                    }
                }
        );
        this.listExpand.setSelectionFromTop(listPos, offSetY);
    }

    /**
     * When logged out it only empties the three arrays and redraws list_read, with no request
     * made. When logged in it syncs the tab buttons and visible list to select_status, then resets
     * every cursor, total and audio list before fetching the first page.
     */
    public void viewDisplay(){
        AccountManager.instance();
        if(!AccountManager.isLogin(this.getActivity())) {
            if(this.arr_read == null) {
                this.arr_read = new ArrayList<>();
            } else {
                this.arr_read.clear();
            }
            if(this.arr_person == null) {
                this.arr_person = new ArrayList<>();
            } else {
                this.arr_person.clear();
            }
            if(this.arr_new_person == null) {
                this.arr_new_person = new ArrayList<>();
            } else {
                this.arr_new_person.clear();
            }
            list_read.reloadData();
            return;
        }
        if(select_status == ReadStatus.sRead) {
            btn_tab_read.setSelected(true);
            btn_tab_person.setSelected(false);
            btn_tab_new_person.setSelected(false);
            list_read.setVisibility(View.VISIBLE);
            listExpand.setVisibility(View.GONE);
        } else if(select_status == ReadStatus.sPerson) {
            btn_tab_read.setSelected(false);
            btn_tab_person.setSelected(true);
            btn_tab_new_person.setSelected(false);
            list_read.setVisibility(View.VISIBLE);
            listExpand.setVisibility(View.GONE);
        } else {
            btn_tab_read.setSelected(false);
            btn_tab_person.setSelected(false);
            btn_tab_new_person.setSelected(true);
            list_read.setVisibility(View.GONE);
            listExpand.setVisibility(View.VISIBLE);
        }

        if(this.arr_read == null) {
            this.arr_read = new ArrayList<>();
        } else {
            this.arr_read.clear();
        }
        if(this.arr_person == null) {
            this.arr_person = new ArrayList<>();
        } else {
            this.arr_person.clear();
        }
        if(this.arr_new_person == null) {
            this.arr_new_person = new ArrayList<>();
        } else {
            this.arr_new_person.clear();
        }

        lastReadID = 0;
        lastPersonID = 0;
        lastNewPersonID = 0;
        totalPersonpage = 0;
        totalReadpage = 0;
        totalNewPersonpage = 0;
        audioReadList.clear();
        audioPersonList.clear();
        audioNewPersonList.clear();
        requestReadDataNew(true);
    }

    /**
     * Posts token, type and data_num, plus read_id once a tab has a cursor. Type is 1 for read, 2
     * for new person and 3 for person; for example, page two of the read tab sends type=1,
     * read_id=lastReadID and data_num=10. Only refreshes show the blocking dialog; next-page loads
     * rely on the footer.
     */
    private void requestReadDataNew(boolean isrefresh) {
        if(isrefresh) {
            dialog = Constants.ProgressDialog(act, "資料載入中...請稍候");
            dialog.show();
        }

        String url = String.format("%s%s", Constants.API_DOMAIN,
                Constants.API_GET_READ_BETA);
        final RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        request.setUrl(url);
        request.setMethod(RequestObject.METHOD.POST);
        request.addParameter("token", AccountManager.getToken(act));
        String type = "3";
        if(select_status == ReadStatus.sRead) {
            type = "1";
            if(lastReadID != 0) {
                request.addParameter("read_id", String.format("%d", lastReadID));
            }
        } else if(select_status == ReadStatus.sNewPerson) {
            type = "2";
            if(lastNewPersonID != 0) {
                request.addParameter("read_id", String.format("%d", lastNewPersonID));
            }
        }
        else {
            if(lastPersonID != 0) {
                request.addParameter("read_id", String.format("%d", lastPersonID));
            }
        }

        request.addParameter("type", type);

        request.addParameter("data_num", String.format("%d", GetDataCounts));
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                // On no network or failure, the loaders stop and a retry dialog repeats the same
                // call with the same isrefresh flag.
                if(requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {
                    if(dialog != null) {
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態!", "重試",
                            "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestReadDataNew(isrefresh);
                        }
                    }, null).show();
                }
                if(requestStatus == RequestStatus.Finish) {
                    if(dialog != null) {
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    try{
                        JSONObject object = new JSONObject(requestHandler.getReceiveString());
                        // Code 200 parses data.list, code 100 shows the reason and clears login
                        // data when confirmed, and any other code only shows the reason. JSON
                        // errors are logged, with the dialog already dismissed.
                        if(object.getInt("code") == 200) {
                            JSONArray array = object.getJSONObject("data").getJSONArray("list");
                            parseDataNew(array);
                            if(select_status == ReadStatus.sNewPerson) {
                                // After new person data arrives, every group is collapsed and
                                // prevExpand reset, so no index from the old data stays expanded.
                                prevExpand = -1;
                                newPersonAdapter.notifyDataSetChanged();
                                int count = newPersonAdapter.getGroupCount();
                                for(int i = 0; i  < count; i++) {
                                    listExpand.collapseGroup(i);
                                }
                            } else {
                                list_read.reloadData();
                            }
                        } else if(object.getInt("code") == 100) {
                            Constants.ErrorAlertDialog(act, "提示", object.getString("reason"),
                                    "確定", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            AccountManager.instance().clearLogData(act);
                                        }
                                    }, null).show();
                        } else {
                            Constants.ErrorAlertDialog(act, "提示", object.getString("reason"),
                                    "確定", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }, null).show();
                        }
                    }
                    catch (Exception e) {
                        Log.e("Brant", "Exception : " + e.toString());
                    }
                }
            }
        });
        handler.request(request);
    }

    /**
     * Each element of array is a group with "version" and "news". Every news item copies the nine
     * keys below, and a missing key throws, leaving the items parsed before it in place. For read
     * and person, every group's items are appended to the single DataObject in the array; for new
     * person, each group is stored on its own. For example, two read groups of 3 and 2 items add 5
     * rows to arr_read's news list and 5 models to audioReadList.
     */
    private void parseDataNew(JSONArray array){
        String[] key = new String[]{
                "read_id",
                "total_page",
                "news_id",
                "news_date",
                "category",
                "title",
                "page",
                "button",
                "audio"
        };

        DataObject obj = new DataObject();
        List<DataObject> list = null;
        try {
            for (int i = 0; i < array.length(); i++) {
                obj = new DataObject();
                JSONObject json = array.getJSONObject(i);
                JSONArray jarr = json.getJSONArray("news");
                list = new ArrayList<DataObject>();
                for(int j = 0; j < jarr.length(); j++) {
                    DataObject inObj = new DataObject();
                    JSONObject jsonobj = jarr.getJSONObject(j);
                    // The cursor and total are overwritten for every key and every item, so after
                    // the loop they hold the read_id and total_page of the last item in the
                    // response.
                    for(int n = 0; n < key.length; n++) {
                        inObj.setVariable(key[n], jsonobj.get(key[n]));
                        if(select_status == ReadStatus.sRead) {
                            lastReadID = Integer.parseInt(jsonobj.get("read_id").toString());
                            totalReadpage = Integer.parseInt(jsonobj.get("total_page").toString());
                        } else if(select_status == ReadStatus.sNewPerson) {
                            lastNewPersonID = Integer.parseInt(jsonobj.get("read_id").toString());
                            totalNewPersonpage = Integer.parseInt(jsonobj.get("total_page").toString());
                        } else {
                            lastPersonID = Integer.parseInt(jsonobj.get("read_id").toString());
                            totalPersonpage = Integer.parseInt(jsonobj.get("total_page").toString());
                        }
                    }

                    // Each model's id is the group index i, and models are added in row order,
                    // matching the rows' positions.
                    AudioModel audioModel = new AudioModel();
                    audioModel.setId(i);
                    audioModel.setTitle(jsonobj.get("title").toString());
                    audioModel.setSubTitle(jsonobj.get("category").toString());
                    audioModel.setUrl(jsonobj.get("audio").toString());
                    if(select_status == ReadStatus.sRead) {
                        audioReadList.add(audioModel);
                    } else if(select_status == ReadStatus.sNewPerson){
                        // new person audio list is built when a child is clicked
                    } else {
                        audioPersonList.add(audioModel);
                    }

                    list.add(inObj);
                }
                obj.setVariable("version", json.getInt("version"));
                obj.setVariable("news", list);
                if(select_status == ReadStatus.sRead) {
                    if(arr_read.size() == 0) {
                        this.arr_read.add(obj);
                    } else {
                        DataObject readObj = this.arr_read.get(0);
                        List<DataObject> readList = (List<DataObject>)readObj.getVariable("news");
                        readList.addAll(list);
                        readObj.setVariable("news", readList);
                        this.arr_read.set(0, readObj);
                    }
                } else if(select_status == ReadStatus.sNewPerson) {
                    this.arr_new_person.add(obj);
                } else {
                    if (arr_person.size() == 0) {
                        this.arr_person.add(obj);
                    } else {
                        DataObject readObj = this.arr_person.get(0);
                        List<DataObject> readList = (List<DataObject>) readObj.getVariable("news");
                        readList.addAll(list);
                        readObj.setVariable("news", readList);
                        this.arr_person.set(0, readObj);
                    }
                }
            }
        }catch(Exception e) {
            Log.e("Brant", "parse data error =" + e.toString());
        }
    }

    /**
     * Ignores negative section or row. row must be a valid index in the player's current list,
     * which the caller sets just before. It stops the current track, plays the chosen one, starts
     * polling, redraws the active list, opens the bar and reposts the notification with the stop
     * icon forced on.
     */
    private void doNewAction(int section, int row) {
        if(section >= 0 && row >= 0) {
            mediaPlayerUtil.pauseAudio();
            mediaPlayerUtil.setIndex(row);
            mediaPlayerUtil.setPath(mediaPlayerUtil.getAudioList().get(row).getUrl());
            mediaPlayerUtil.setTitle(mediaPlayerUtil.getAudioList().get(row).getTitle());
            mediaPlayerUtil.playAudio();
            startProgressHandler();
            if(select_status != ReadStatus.sNewPerson) {
                list_read.reloadData();
            } else {
                newPersonAdapter.notifyDataSetChanged();
            }
            displayAudioBar(true);
            mediaPlayerUtil.setIndex(row);
            lastPlaySection = section;
            forcePlaying = true;
            updateUI();
            forcePlaying = false;
        }
    }

    /**
     * Switching tabs also collapses the audio bar; playback itself is left running.
     */
    private View.OnClickListener tab_listener = new View.OnClickListener() {
        public void onClick(View view) {
            selectTab(view);
            displayAudioBar(false);
        }
    };

    /**
     * Switches the visible list to the tapped tab, then clears all tabs' data and cursors and
     * fetches that tab's first page. Tapping the current tab fetches its first page again.
     */
    private void selectTab(View v) {
        int tag = Integer.parseInt(v.getTag().toString());
        if(tag == 1) {
            select_status = ReadStatus.sRead;
            btn_tab_read.setSelected(true);
            btn_tab_person.setSelected(false);
            btn_tab_new_person.setSelected(false);
            list_read.setVisibility(View.VISIBLE);
            listExpand.setVisibility(View.GONE);
            list_read.reloadData();
        } else if(tag == 2){
            select_status = ReadStatus.sNewPerson;
            btn_tab_read.setSelected(false);
            btn_tab_new_person.setSelected(true);
            btn_tab_person.setSelected(false);
            list_read.setVisibility(View.GONE);
            listExpand.setVisibility(View.VISIBLE);
            newPersonAdapter.notifyDataSetChanged();
        } else {
            select_status = ReadStatus.sPerson;
            btn_tab_read.setSelected(false);
            btn_tab_person.setSelected(true);
            btn_tab_new_person.setSelected(false);
            list_read.setVisibility(View.VISIBLE);
            listExpand.setVisibility(View.GONE);
            list_read.reloadData();
        }

        if(this.arr_read == null) {
            this.arr_read = new ArrayList<>();
        } else {
            this.arr_read.clear();
        }
        if(this.arr_person == null) {
            this.arr_person = new ArrayList<>();
        } else {
            this.arr_person.clear();
        }
        if(this.arr_new_person == null) {
            this.arr_new_person = new ArrayList<>();
        } else {
            this.arr_new_person.clear();
        }
        lastReadID = 0;
        lastPersonID = 0;
        lastNewPersonID = 0;
        totalPersonpage = 0;
        totalReadpage = 0;
        totalNewPersonpage = 0;
        audioReadList.clear();
        audioPersonList.clear();
        audioNewPersonList.clear();
        requestReadDataNew(true);
    }

    /**
     * On Scroll Action
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(mSwipeLayout != null) {
            if(select_status != ReadStatus.sNewPerson){
                int topRowVerticalPosition =
                        list_read == null || list_read.getChildCount() == 0 ? 0 : list_read.getChildAt(0).getTop();
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            } else {
                int topRowVerticalPosition =
                        listExpand == null || listExpand.getChildCount() == 0 ? 0 : listExpand.getChildAt(0).getTop();
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }

        }
        if ((visibleItemCount + firstVisibleItem) == totalItemCount && totalItemCount > 0) {
             isLastRow = true;
        }

        // Position 0 is never saved, so the stored position keeps its last non-zero value.
        if(firstVisibleItem != 0){
            listPos = firstVisibleItem;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(isLastRow && scrollState == SCROLL_STATE_IDLE) {
            if(select_status == ReadStatus.sRead) {
                if(totalReadpage == lastReadID) {
                    return;
                }
            } else if(select_status == ReadStatus.sNewPerson){
                if(totalNewPersonpage ==lastNewPersonID) {
                    return;
                }
            } else {
                if(totalPersonpage == lastPersonID) {
                    return;
                }
            }
            footerView.setVisibility(View.VISIBLE);
            requestReadDataNew(false);
            isLastRow = false;
        }

        if(scrollState == SCROLL_STATE_IDLE){
            // The offset is always read from list_read's first child, whichever list is scrolling.
            offSetY = list_read.getChildAt(0).getTop();
            Log.e("X","offSetY"+offSetY);
        }

    }

    @Override
    public void onRefresh() {
        // Resets the cursors, the lists and their audio lists before reloading the first page of
        // the current tab.
        lastReadID = 0;
        // Total page counts are not reset here; the next parse overwrites them.
        lastPersonID = 0;
        lastNewPersonID = 0;
        if(arr_read == null) {
            arr_read = new ArrayList<>();
        } else {
            arr_read.clear();
        }
        if(arr_person == null) {
            arr_person = new ArrayList<>();
        } else {
            arr_person.clear();
        }
        if(this.arr_new_person == null) {
            this.arr_new_person = new ArrayList<>();
        } else {
            this.arr_new_person.clear();
        }
        audioReadList.clear();
        audioPersonList.clear();
        audioNewPersonList.clear();
        // The lists are told at once, as they draw from these arrays.
        list_read.reloadData();
        newPersonAdapter.notifyDataSetChanged();
        requestReadDataNew(true);
    }

    /**
     * Removing before posting keeps a single polling chain, even when playback starts several
     * times in a row.
     */
    private void startProgressHandler() {
        mHandlerProgress.removeCallbacks(runProgress);
        mHandlerProgress.post(runProgress);
    }

    private void endProgressHandler() {
        mHandlerProgress.removeCallbacks(runProgress);
    }

    /**
     * Unregisters both receivers when the view goes away, so each view gets one registration per
     * lifetime.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onViewCreated.
        act.unregisterReceiver(receiver);
        act.unregisterReceiver(loginReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        endProgressHandler();
    }
}
