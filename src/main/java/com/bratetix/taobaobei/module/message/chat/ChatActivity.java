/*
 * A one-to-one chat screen: it loads the peer's profile over HTTP, pages stored messages out of a
 * local database on worker threads, and sends text, picture and voice messages over an XMPP chat
 * while writing each send to the database and to the conversation row. Worker code posts marker
 * objects (UserInfoData, ChatListData, ChatNewListData) on EventBus, and main-thread subscribers
 * redraw the list. newChat starts each session by resetting the paging ids and requesting the
 * profile. Either outcome of that request posts UserInfoData, whose handler loads the newest page.
 * Incoming XMPP messages for this peer append newer rows. mMessages is only changed on the main
 * thread, through rv_list.post from the workers.
 */
package com.bratetix.taobaobei.module.message.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.message.ChatDao;
import com.bratetix.taobaobei.db.message.ChatTable;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.module.message.event.FileReceiveEvent;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.module.message.xml.FileXML;
import com.bratetix.taobaobei.module.message.xml.UserInfoXML;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.pojo.file.UpLoadFileResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.bratetix.taobaobei.widget.view.VoiceRecordView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;
import lib.util.MediaPlayerUtil;
import lib.util.SysUtil;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ChatActivity extends BaseActivity {
    private ImageView iv_back, iv_detail;
    private TextView tv_name, tv_send;
    private TextView tv_voice;
    private EditText et_input;
    private ImageView iv_voice, iv_input;
    private ImageView iv_more, iv_choose, iv_take;
    private LinearLayout moreLL;
    private LinearLayout parentLL;
    private VoiceRecordView recordview;
    private MyRecyclerView rv_list;
    private PullLayout pullView;
    /**
     * Placeholder texts stored as the text of picture and voice rows, which the conversation row
     * then shows as its preview.
     */
    private String txtPic, txtAudio;
    /**
     * Hold-to-talk button labels and recording tips; tip5 is shown for recordings shorter than 500
     * ms.
     */
    private String tip1, tip2, tip3, tip4, tip5;
    private String mTakePhoto;
    /**
     * Latest text taken from the input box; the no-argument sendXmppTxt reads it.
     */
    private String mSendTxt;
    /**
     * mType, mFilePath and mInterval copy the last sendFile arguments for the no-argument
     * sendXmppFile.
     */
    private int mType;
    private String mFilePath;
    private long mInterval;
    private String mUserId;
    private String mUserName;
    /**
     * Both are filled from the profile response and reset to empty by newChat; empty means no
     * profile avatar is known yet.
     */
    private String mAvatarUpdate = "";
    private String mRemoteAvatar = "";
    /**
     * Click listeners keyed by message id, reused across binds so each message has one listener.
     */
    private HashMap<Long, ItemClickListener> mUserInfoListeners;
    /**
     * Holder and drawable of the voice item whose playback animation is current; the shared media
     * player listener updates them.
     */
    private Holder animationHolder;
    private AnimationDrawable animationDrawable;
    private MessageAdapter mAdapter;
    private ArrayList<ChatTable> mMessages;
    private UserInfoData userInfoData = new UserInfoData();
    /**
     * Number of rows requested from findChat for each page.
     */
    private int pageNum = 15;
    /**
     * firstId is the id of the oldest-by-time row loaded and is passed to findChat for the next
     * older page; lastId is the id of the newest row and is passed to findNewChat. newChat sets
     * them to Long.MAX_VALUE and Long.MIN_VALUE, which mark "nothing loaded".
     */
    private long lastId, firstId;
    /**
     * List index to scroll to once the page just loaded is shown; -1 means no scroll.
     */
    private int scrollPosition = -1;


    private ChatDao mChatDao;
    private ConversationDao mConversationDao;
    private Conversation mConversation;
    private ChatTable mOperateChat;
    /**
     * Y of the press on the hold-to-talk button, compared with later Y values to detect an upward
     * swipe.
     */
    private float downY;
    /**
     * ChatListData refreshes the list, ends the pull and may scroll to scrollPosition;
     * ChatNewListData refreshes and follows the bottom when the user is near it.
     */
    private ChatListData chatListData = new ChatListData();
    private ChatNewListData chatNewListData = new ChatNewListData();
    /**
     * Created lazily by whichever method first needs a worker, and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private ChatManager mChatManager;
    private Chat mChat;
    /**
     * mChat is set here rather than from the return value in createChat: ChatManager.createChat
     * reports the new chat to its listeners with createdLocally true. Chats opened by the other
     * side are ignored.
     */
    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            if (createdLocally) {
                mChat = chat;
            }
        }
    };

    /**
     * The caller's intent keeps its own extras, so the userid and nickname it carries reach
     * onGetIntent; a null intent starts the screen with no extras.
     */
    public static void startFrom(Context context, Intent who) {
        if (who == null) {
            who = new Intent(context, ChatActivity.class);
        } else {
            who.setClass(context, ChatActivity.class);
        }
        context.startActivity(who);
    }

    public static void startFrom(Context context, String userid, String name) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("userid", userid);
        intent.putExtra("nickname", name);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mUserId = intent.getStringExtra("userid");
        mUserName = intent.getStringExtra("nickname");
    }

    /**
     * Opening the screen again for another peer reuses this activity, so the ids, list, profile
     * and XMPP chat are all reset through newChat.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mUserId = intent.getStringExtra("userid");
        mUserName = intent.getStringExtra("nickname");
        newChat();
    }

    /**
     * Registering before super.onCreate means the subscribers are in place before any base-class
     * setup runs; onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * initList must come before newChat, which clears mMessages and notifies mAdapter and would
     * fail on null fields. The strings are read once here because the worker tasks use txtPic and
     * txtAudio.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txtPic = getResources().getString(R.string.Xmpp_txt_2);
        txtAudio = getResources().getString(R.string.Xmpp_txt_3);
        tip1 = getResources().getString(R.string.Chat_txt_2);
        tip2 = getResources().getString(R.string.Chat_txt_3);
        tip3 = getResources().getString(R.string.Chat_txt_4);
        tip4 = getResources().getString(R.string.Chat_txt_5);
        tip5 = getResources().getString(R.string.Chat_txt_6);
        pullView.setNeedFooter(false);
        pullView.setNeedHeader(false);
        initList();
        newChat();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_detail = (ImageView) findViewById(R.id.iv_detail);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_voice = (TextView) findViewById(R.id.tv_voice);
        et_input = (EditText) findViewById(R.id.et_input);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        iv_input = (ImageView) findViewById(R.id.iv_input);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_choose = (ImageView) findViewById(R.id.iv_choose);
        iv_take = (ImageView) findViewById(R.id.iv_take);
        moreLL = (LinearLayout) findViewById(R.id.moreLL);
        recordview = (VoiceRecordView) findViewById(R.id.recordview);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_detail.setOnClickListener(this);

        iv_voice.setOnClickListener(this);
        iv_input.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        iv_take.setOnClickListener(this);
        iv_choose.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        // When the layout gets shorter, its bottom moving up, the list jumps to the last message
        // so it stays in view above the input.
        parentLL.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {//需要滚动
                    rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
                }
            }
        });
        // The header callback loads the next older page from the database.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                queryChatFromDB();
            }
        });
        recordview.setListener(new VoiceRecordView.Listener() {
            @Override
            public void onStart() {
                tv_voice.setText(tip2);
            }

            @Override
            public void onException() {
                tv_voice.setText(tip1);
            }

            @Override
            public void onCancel() {
                tv_voice.setText(tip1);
            }

            // A recording under 500 ms is dropped with a tip; longer ones are sent as a voice
            // message.
            @Override
            public void onFinish(String filepath, long interval) {
                tv_voice.setText(tip1);
                if (interval < 500) {
                    showToastShort(tip5);
                } else {
                    sendVoice(filepath, interval);
                }
            }
        });
        // Pressing starts recording to a new file named from the current time in ms. Releasing
        // more than 150 px above the press cancels it: downY 800 and upY 600 give 200 > 150, so
        // cancel; upY 700 gives 100, so stop. Moving updates the tip in the same way. Returning
        // true keeps MOVE and UP events coming to this view.
        tv_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://按下
                        downY = event.getY();
                        recordview.start(DIR.CHAT + DateUtil.getCurrentMS() + ".mp3");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float nowY = event.getY();
                        if (downY - nowY > 150) {
                            recordview.notifyTip(tip4);
                        } else {
                            recordview.notifyTip(tip3);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recordview.cancel();
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        float upY = event.getY();
                        if (downY - upY > 150) {
                            recordview.cancel();
                        } else {
                            recordview.stop();
                        }
                        break;
                }
                return true;
            }
        });
        // The player is a shared singleton, so this listener drives whichever holder
        // ItemClickListener stored last. On start it swaps the static icon for the animation; on
        // finish or error it stops the drawable, rewinds it to frame 0 and drops it. onDestroy
        // removes the listener.
        MediaPlayerUtil.getInstance().setListener(new MediaPlayerUtil.Listener() {
            @Override
            public void onStart() {
                if (animationHolder != null) {
                    if (animationHolder.iv_anim != null) {
                        animationHolder.iv_anim.setVisibility(View.VISIBLE);
                    }
                    if (animationHolder.iv_voice != null) {
                        animationHolder.iv_voice.setVisibility(View.GONE);
                    }
                }
                if (animationDrawable != null) {
                    animationDrawable.start();
                }
            }

            @Override
            public void onException() {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    animationDrawable = null;
                }
                if (animationHolder != null) {
                    if (animationHolder.iv_anim != null) {
                        animationHolder.iv_anim.setVisibility(View.GONE);
                    }
                    if (animationHolder.iv_voice != null) {
                        animationHolder.iv_voice.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    animationDrawable = null;
                }
                if (animationHolder != null) {
                    if (animationHolder.iv_anim != null) {
                        animationHolder.iv_anim.setVisibility(View.GONE);
                    }
                    if (animationHolder.iv_voice != null) {
                        animationHolder.iv_voice.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_send:
                sendText();
                break;
            case R.id.iv_detail:
                UserInfoActivity.startFrom(this, mUserId);
                break;
            // Voice mode and the camera need runtime permissions, so they go through the generated
            // dispatcher instead of being called directly.
            case R.id.iv_voice:
                ChatActivityPermissionsDispatcher.voiceModeWithPermissionCheck(this);
                break;
            case R.id.iv_input:
                inputMode();
                break;
            case R.id.iv_more:
                if (moreLL.getVisibility() == View.VISIBLE) {
                    moreLL.setVisibility(View.GONE);
                } else {
                    moreLL.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_choose:
                // Request code 5 is the gallery pick and 6, in takeCamera, the camera shot;
                // onActivityResult tells them apart by these codes.
                SysUtil.choosePhoto(this, 5);
                break;
            case R.id.iv_take:
                ChatActivityPermissionsDispatcher.takeCameraWithPermissionCheck(this);
                break;
        }
    }

    /**
     * Leaving the screen stops any voice playback.
     */
    @Override
    protected void onPause() {
        MediaPlayerUtil.getInstance().stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MediaPlayerUtil.getInstance().setListener(null);
        EventBus.getDefault().unregister(this);
        clearItemListener();
        // shutdownNow interrupts running tasks and drops queued ones, so a send still in progress
        // may never update its row.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mChat != null) {
            mChat.close();
        }
        super.onDestroy();
    }

    /**
     * The ids go back to their "nothing loaded" values so the next queryChatFromDB loads the
     * newest page and sets lastId again. mConversation is cleared so the next update looks up this
     * peer's row. showProgress is dismissed in onUserInfoChange, which is reached whether the
     * profile request succeeds or fails.
     */
    private void newChat() {
        firstId = Long.MAX_VALUE;
        lastId = Long.MIN_VALUE;
        mConversation = null;
        mAvatarUpdate = "";
        mRemoteAvatar = "";
        tv_name.setText(mUserName);
        inputMode();
        showProgress();
        getUserInfo();
        createChat();
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void inputMode() {
        iv_voice.setVisibility(View.VISIBLE);
        iv_input.setVisibility(View.INVISIBLE);
        et_input.setVisibility(View.VISIBLE);
        tv_voice.setVisibility(View.INVISIBLE);
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void voiceMode() {
        iv_voice.setVisibility(View.INVISIBLE);
        iv_input.setVisibility(View.VISIBLE);
        et_input.setVisibility(View.INVISIBLE);
        tv_voice.setVisibility(View.VISIBLE);
    }

    /**
     * The path is kept in mTakePhoto because the camera result under request code 6 carries no
     * path and onActivityResult reads it from there.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        mTakePhoto = DIR.CHAT + DateUtil.getCurrentMS() + ".jpg";
        SysUtil.startCamera(this, new File(mTakePhoto), 6);
    }

    /**
     * Only an api_code of "200" updates the name and avatar; a parse error is swallowed. Both
     * outcomes post userInfoData, so the first page loads either way, and views are left to the
     * main-thread subscriber.
     */
    private void getUserInfo() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/detail/" + mUserId + "?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mUserName = responseResult.nickname;
                        mAvatarUpdate = responseResult.update_avatar_time;
                        mRemoteAvatar = NetConfig.getAvatar(mUserId, mAvatarUpdate);
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    private void initList() {
        mMessages = new ArrayList<>();
        mAdapter = new MessageAdapter(this, mMessages);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Runs on a worker: fetches up to pageNum rows, sorts them oldest first, and moves firstId to
     * the oldest one. For 15 rows scrollPosition becomes 14, the newest row of the page, which on
     * the first page is the last message.
     */
    private void queryChatFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatTable> chats = (ArrayList<ChatTable>) getChatDao().findChat(mUserId, firstId, pageNum);
                if (chats == null || chats.size() == 0) {
                    // An empty result has nothing to scroll to, but ChatListData is still posted
                    // at the end so the pull header finishes.
                    scrollPosition = -1;
                } else {
                    sortMessages(chats);
                    firstId = chats.get(0).id;
                    // Only the first page holds the newest message; an older page leaves lastId
                    // and the conversation's last message as they are.
                    if (lastId == Long.MIN_VALUE) {
                        ChatTable lastMessage = chats.get(chats.size() - 1);
                        lastId = lastMessage.id;
                        upDateConversation(lastMessage);
                    }
                    // The adapter reads mMessages on the main thread, so the page is added there.
                    final ArrayList<ChatTable> page = chats;
                    rv_list.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessages.addAll(0, page);
                            scrollPosition = page.size() - 1;
                            EventBus.getDefault().post(chatListData);
                        }
                    });
                    return;
                }
                EventBus.getDefault().post(chatListData);
            }
        });
    }

    /**
     * Linear scan by id, so a row already shown, for example one a send added directly, is not
     * added twice when newer rows arrive.
     */
    private boolean containsChat(long id) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the given list in place, oldest time first, and returns that same list.
     */
    private ArrayList<ChatTable> sortMessages(ArrayList<ChatTable> cities) {
        Collections.sort(cities, new TimeComparator());
        return cities;
    }

    /**
     * Runs on a worker: rows newer than lastId are appended, lastId moves to the newest of them
     * and the conversation takes it as its last message. An empty result posts nothing.
     */
    private void queryNewFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatTable> chats = (ArrayList<ChatTable>) getChatDao().findNewChat(mUserId, lastId);
                if (chats != null && chats.size() != 0) {
                    ChatTable lastMessage = chats.get(chats.size() - 1);
                    lastId = lastMessage.id;
                    upDateConversation(lastMessage);
                    final ArrayList<ChatTable> newChats = chats;
                    rv_list.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ChatTable chat : newChats) {
                                if (!containsChat(chat.id)) {
                                    mMessages.add(chat);
                                }
                            }
                            EventBus.getDefault().post(chatNewListData);
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新会话信息
     *
     * @param message
     */
    private void upDateConversation(ChatTable message) {
        mConversation = getConversationDao().findConversation(mUserId);
        if (mConversation == null) {
            mConversation = new Conversation();
            mConversation.id = getConversationDao().insert(mConversation);
        }
        mConversation.remoteavatar = getRemoteAvatar(message);
        mConversation.remotename = getRemoteName(message);
        mConversation.remoteid = mUserId;
        mConversation.unreadcount = 0;
        mConversation.type = message.type;
        mConversation.time = message.time;
        mConversation.file = message.file;
        mConversation.latlng = message.latlng;
        mConversation.text = message.text;
        getConversationDao().update(mConversation);
    }

    /**
     * Both DAO getters fetch from the user database on first use and reuse the instance
     * afterwards.
     */
    private ChatDao getChatDao() {
        if (mChatDao == null) {
            mChatDao = App.getApp().getUserDB().getChatDao();
        }
        return mChatDao;
    }

    private ConversationDao getConversationDao() {
        if (mConversationDao == null) {
            mConversationDao = App.getApp().getUserDB().getConversationDao();
        }
        return mConversationDao;
    }

    /**
     * Prefers the avatar URL from the profile, falling back to the one stored on the message.
     */
    private String getRemoteAvatar(ChatTable message) {
        return TextUtils.isEmpty(mRemoteAvatar) ? message.remoteavatar : mRemoteAvatar;
    }

    /**
     * Without a profile avatar this builds a URL with no update time and caches it in
     * mRemoteAvatar; later calls to the message overload then return that cached URL instead of
     * the row's own.
     */
    private String getRemoteAvatar() {
        if (TextUtils.isEmpty(mRemoteAvatar)) {
            mRemoteAvatar = NetConfig.getAvatar(mUserId, null);
        }
        return mRemoteAvatar;
    }

    /**
     * Prefers the name from the profile or intent, falling back to the one stored on the message.
     */
    private String getRemoteName(ChatTable message) {
        return TextUtils.isEmpty(mUserName) ? message.remotename : mUserName;
    }

    /**
     * The previous listener is removed and the previous chat closed first, so switching peers
     * through onNewIntent leaves no listener behind. The peer JID is the user id at
     * NetConfig.CHAT_SERVER.
     */
    private void createChat() {
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mChat != null) {
            mChat.close();
        }
        XMPPConnection connection = App.getApp().getXmppConnection();
        if (connection != null) {
            mChatManager = ChatManager.getInstanceFor(connection);
            mChatManager.addChatListener(mChatManagerListener);
            mChatManager.createChat(mUserId + "@" + NetConfig.CHAT_SERVER);
        }
    }

    /**
     * A blocking POST that returns the response body, so it must run on a worker; its callers do.
     * It returns null when there is no response or the body cannot be read. An api_code other than
     * "200" or any parse failure caught below also gives null.
     */
    private UpLoadFileResponse upLoadFile(String filepath) {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        requestParam.action("message_upload");
        requestParam.add("token", App.getApp().getUserInfo().token);
        requestParam.add("file", new File(filepath));
        Response response = HttpUtils.getInstance().executePost(NetConfig.HOST + "iumobile/apis/index.php?", requestParam, new HttpListener());
        if (response == null) {
            return null;
        }
        String result = null;
        try {
            result = response.body().string();
        } catch (IOException e) {
            result = null;
        }
        if (response == null) {
            return null;
        }
        try {
            Gson g = new Gson();
            UpLoadFileResponse responseResult = g.fromJson(result, UpLoadFileResponse.class);
            if (responseResult.getApi_code().equals("200")) {
                return responseResult;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows the name, which the profile may have changed, then loads the newest page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        dismissProgress();
        tv_name.setText(mUserName);
        queryChatFromDB();
    }

    /**
     * 消息数据源更新
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatListData event) {
        pullView.headFinish();
        mAdapter.notifyDataSetChanged();
        if (scrollPosition >= 0) {
            rv_list.scrollToPositionWithOffset(scrollPosition, 0);
            // Only the page just loaded scrolls; a later refresh, such as a send's, keeps the place.
            scrollPosition = -1;
        }
    }

    /**
     * 消息数据源更新
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatNewListData event) {
        mAdapter.notifyDataSetChanged();
        int lastVPosition = rv_list.getLastVisiblePosition();
        if (mMessages.size() - 1 - lastVPosition <= 2) {
            rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
        }
    }

    /**
     * 新消息通知
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        if (mUserId.equals(event.remoteid)) {
            queryNewFromDB();
        }
    }

    /**
     * 文件下载完成
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileReceived(FileReceiveEvent event) {
        if (event.userid.equals(mUserId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both rationale handlers proceed with the request at once without showing an explanation.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    public void showAudioPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    /**
     * Denial and "never ask again" for either permission only show the same failure toast.
     */
    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Results go to the generated dispatcher, which calls voiceMode or takeCamera once the
     * permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChatActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Sent rows show the user's own avatar and received rows the peer's. INVISIBLE rather than
     * GONE keeps the time and resend views' space. The resend view shows while success is false
     * and gets the row's listener.
     */
    private void showCommon(Holder holder, int postion, ChatTable chatTable) {
        if (chatTable.issend) {
            ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, NetConfig.getAvatar(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time));
        } else {
            ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, getRemoteAvatar(chatTable));
        }
        if (needShowTime(postion)) {
            holder.tv_time.setText(DateUtil.getFixedTime(chatTable.time, "MM-dd HH:mm"));
            holder.tv_time.setVisibility(View.VISIBLE);
        } else {
            holder.tv_time.setVisibility(View.INVISIBLE);
        }

        if (chatTable.success) {
            holder.v_resend.setVisibility(View.INVISIBLE);
        } else {
            holder.v_resend.setVisibility(View.VISIBLE);
        }
        holder.v_resend.setOnClickListener(addItemListener(chatTable.id, chatTable, holder));
    }

    private void showTxt(Holder holder, int postion, ChatTable chatTable) {
        holder.tv_text.setText(chatTable.text);
    }

    private void showPic(Holder holder, int postion, ChatTable chatTable) {
        ImageUtil.showFileCacheResult(this, holder.iv_pic, chatTable.file);
        holder.bubbleLL.setOnClickListener(addItemListener(chatTable.id, chatTable, holder));
    }

    /**
     * Whole seconds, truncated: 2750 ms shows 2".
     */
    private void showVoice(Holder holder, int postion, ChatTable chatTable) {
        int interval = (int) (chatTable.interval / 1000);
        holder.tv_interval.setText(interval + "\"");
        holder.bubbleLL.setOnClickListener(addItemListener(chatTable.id, chatTable, holder));
    }

    /**
     * Returns the cached click listener for a message, creating it on first use.
     */
    private ItemClickListener addItemListener(long userid, ChatTable chatTable, Holder holder) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener userInfoBtnListener = mUserInfoListeners.get(userid);
        if (userInfoBtnListener == null) {
            userInfoBtnListener = new ItemClickListener(chatTable, holder);
            mUserInfoListeners.put(userid, userInfoBtnListener);
        } else {
            // A recycled row binds a new holder, so only the holder is replaced; the listener
            // keeps the ChatTable it was first created with.
            userInfoBtnListener.upDateHolder(holder);
        }
        return userInfoBtnListener;
    }

    /**
     * Only onDestroy calls this.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * The first row always shows its time; later rows show it when more than 15 whole minutes
     * separate them from the row above. Integer division truncates, so a gap of 15 min 59 s gives
     * 15 and hides the time, and 16 min shows it. abs makes the order of the two times irrelevant.
     */
    private boolean needShowTime(int postion) {
        if (postion == 0) {
            return true;
        } else {
            long lastTime = mMessages.get(postion - 1).time;
            long selfTime = mMessages.get(postion).time;
            return Math.abs((selfTime - lastTime) / 1000 / 60) > 15;
        }
    }

    /**
     * Only successful results are handled; a cancelled pick or shot sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5:
                    Uri uri = data.getData();
                    String path = SysUtil.getRealpathFromUri(this, uri);
                    sendPic(path);
                    break;
                case 6:
                    sendPic(mTakePhoto);
                    break;
            }
        }
    }

    /**
     * Type code 1 is a picture, which carries no duration.
     */
    private void sendPic(String filepath) {
        sendFile(1, filepath, 0);
    }

    /**
     * Type code 2 is voice; the duration in ms travels with the file.
     */
    private void sendVoice(String filepath, long interval) {
        sendFile(2, filepath, interval);
    }

    /**
     * The text is kept in sendTxt before the input is cleared, and the worker passes it to
     * sendXmppTxt rather than reading the input. The row is inserted and shown at once with
     * success set to true. The real send result then overwrites success, the row is updated, and
     * the conversation gets the latest message.
     */
    private void sendText() {
        mSendTxt = et_input.getText().toString();
        // A final copy the worker can capture, so later edits of mSendTxt do not change this send.
        final String sendTxt = mSendTxt;
        if (!TextUtils.isEmpty(mSendTxt)) {
            et_input.setText("");
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final ChatTable chat = new ChatTable();
                    chat.type = 0;
                    chat.remotename = mUserName;
                    chat.remoteid = mUserId;
                    chat.remoteavatar = getRemoteAvatar();
                    chat.time = DateUtil.getCurrentMS();
                    chat.issend = true;
                    chat.text = sendTxt;
                    chat.success = true;

                    // The first message of a new chat creates the conversation row so
                    // conversation_id has a value.
                    if (mConversation == null) {
                        upDateConversation(chat);
                    }
                    chat.conversation_id = mConversation.id;
                    chat.id = getChatDao().insert(chat);
                    // The row is shown before the network send so it appears at once.
                    rv_list.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessages.add(chat);
                            EventBus.getDefault().post(chatNewListData);
                        }
                    });
                    chat.success = sendXmppTxt(sendTxt);
                    getChatDao().update(chat);
                    // ChatListData redraws the row so the resend indicator follows the real
                    // result.
                    EventBus.getDefault().post(chatListData);
                    upDateConversation(chat);//更新会话
                }
            });
        }
    }

    private boolean sendXmppTxt() {
        return sendXmppTxt(mSendTxt);
    }

    /**
     * The body goes with an empty language tag, and the user's own nickname and avatar time go in
     * a UserInfoXML extension. If mChat is null or sending throws, the exception is caught and the
     * send counts as failed.
     */
    private boolean sendXmppTxt(String text) {
        Message message = new Message();
        message.addBody("", text);
        UserInfoXML userinfoextension = new UserInfoXML();
        userinfoextension.setAvatar(App.getApp().getUserInfo().update_avatar_time);
        userinfoextension.setName(App.getApp().getUserInfo().nickname);
        message.addExtension(userinfoextension);
        try {
            mChat.sendMessage(message);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The type, path and interval are stored in fields as well, while the worker task uses the
     * parameters directly. Type codes are 0 text, 1 picture and 2 voice, the same codes the
     * adapter and FileXML use.
     */
    private void sendFile(final int type, final String filepath, final long interval) {
        mType = type;
        mFilePath = filepath;
        mInterval = interval;
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final ChatTable chat = new ChatTable();
                chat.type = type;
                chat.remotename = mUserName;
                chat.remoteid = mUserId;
                chat.remoteavatar = getRemoteAvatar();
                chat.time = DateUtil.getCurrentMS();
                chat.issend = true;
                chat.interval = interval;
                chat.file = filepath;
                // The placeholder text becomes the row's text and the conversation preview; other
                // types leave text unset.
                switch (type) {
                    case 1:
                        chat.text = txtPic;
                        break;
                    case 2:
                        chat.text = txtAudio;
                        break;
                }

                chat.success = true;

                if (mConversation == null) {
                    upDateConversation(chat);
                }
                chat.conversation_id = mConversation.id;
                chat.id = getChatDao().insert(chat);
                rv_list.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessages.add(chat);
                        EventBus.getDefault().post(chatNewListData);
                    }
                });
                chat.success = sendXmppFile(type, filepath, interval);
                getChatDao().update(chat);
                EventBus.getDefault().post(chatListData);
                upDateConversation(chat);//更新会话
            }
        });
    }

    private boolean sendXmppFile() {
        return sendXmppFile(mType, mFilePath, mInterval);
    }

    /**
     * The file is uploaded first; if the upload fails, nothing goes over XMPP and false is
     * returned. Otherwise the message carries no body, only the sender extension and a FileXML
     * with the type, duration and uploaded URL.
     */
    private boolean sendXmppFile(int type, String filepath, long interval) {
        UpLoadFileResponse upLoadFile = upLoadFile(filepath);
        if (upLoadFile == null) {
            return false;
        } else {
            Message message = new Message();
            UserInfoXML userinfoextension = new UserInfoXML();
            userinfoextension.setAvatar(App.getApp().getUserInfo().update_avatar_time);
            userinfoextension.setName(App.getApp().getUserInfo().nickname);
            message.addExtension(userinfoextension);
            FileXML fileextension = new FileXML();
            fileextension.setType(type);
            fileextension.setTime(interval);
            fileextension.setFilename(upLoadFile.url);
            message.addExtension(fileextension);
            try {
                mChat.sendMessage(message);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Resend passes the row's own stored text or file, interval and type to sendXmppTxt and
     * sendXmppFile, so two resends in quick succession each send their own row. The existing row is
     * updated in place rather than inserted again, and success is overwritten with the new result.
     */
    private void resendMessage(final ChatTable chat) {
        mOperateChat = chat;
        // Rows of any type other than 0, 1 or 2 are not resent; resends do not update the
        // conversation row.
        switch (chat.type) {
            case 0:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        chat.success = sendXmppTxt(chat.text);
                        getChatDao().update(chat);
                        EventBus.getDefault().post(chatListData);
                    }
                });
                break;
            case 1:
            case 2:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        chat.success = sendXmppFile(chat.type, chat.file, chat.interval);
                        getChatDao().update(chat);
                        EventBus.getDefault().post(chatListData);
                    }
                });
                break;
        }
    }

    /**
     * Each layout has only some of these views; findViewById leaves the rest null, which is why
     * the playback listener checks iv_anim and iv_voice for null.
     */
    private class Holder extends RecyclerView.ViewHolder {
        private View v_resend;
        private ImageView iv_avatar;

        private View bubbleLL;
        private TextView tv_time, tv_text, tv_interval;
        private ImageView iv_pic;
        private ImageView iv_voice, iv_anim;

        public Holder(View itemView) {
            super(itemView);
            v_resend = itemView.findViewById(R.id.v_resend);
            iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            bubbleLL = itemView.findViewById(R.id.bubbleLL);

            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);

            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tv_interval = (TextView) itemView.findViewById(R.id.tv_interval);
            iv_voice = (ImageView) itemView.findViewById(R.id.iv_voice);
            iv_anim = (ImageView) itemView.findViewById(R.id.iv_anim);
        }
    }

    /**
     * Click handler for one message, serving both its bubble and its resend view and telling them
     * apart by view id. A voice click resets the previous animation and icons, takes the drawable
     * from the current holder, and starts playback. The animation itself starts in the media
     * player listener's onStart.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ChatTable mItem;
        private Holder mHolder;

        public ItemClickListener(ChatTable chatTable, Holder holder) {
            this.mItem = chatTable;
            mHolder = holder;
        }

        public void upDateHolder(Holder holder) {
            this.mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bubbleLL:
                    if (mItem.type == 1) {//图片
                        LargePicActivity.startFrom(ChatActivity.this, mItem.file);
                    } else if (mItem.type == 2) {//语音
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                        }
                        if (animationHolder != null) {
                            animationHolder.iv_anim.setVisibility(View.GONE);
                            animationHolder.iv_voice.setVisibility(View.VISIBLE);
                        }
                        animationDrawable = (AnimationDrawable) mHolder.iv_anim.getDrawable();
                        animationHolder = mHolder;
                        MediaPlayerUtil.getInstance().play(mItem.file);
                    }
                    break;
                case R.id.v_resend:
                    resendMessage(mItem);
                    break;
            }
        }
    }

    /**
     * View types 0 to 2 are sent text, picture and voice in the right-hand layouts, and 3 to 5 the
     * received ones in the left-hand layouts. An unknown message type falls back to the text
     * layout of its side, so createItemView never gets a type outside 0 to 5.
     */
    private class MessageAdapter extends BaseAdapter<Holder, ChatTable> {
        public MessageAdapter(Context context, ArrayList<ChatTable> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            ChatTable chatTable = getItem(position);
            if (chatTable.issend) {
                if (chatTable.type == 0) {
                    return 0;
                } else if (chatTable.type == 1) {
                    return 1;
                } else if (chatTable.type == 2) {
                    return 2;
                }
                return 0;
            } else {
                if (chatTable.type == 0) {
                    return 3;
                } else if (chatTable.type == 1) {
                    return 4;
                } else if (chatTable.type == 2) {
                    return 5;
                }
            }
            return 3;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_txt, parent, false);
            }
            else if (viewType == 1) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_pic, parent, false);
            }
            else if (viewType == 2) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_voice, parent, false);
            }
            else if (viewType == 3) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_txt, parent, false);
            }
            else if (viewType == 4) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_pic, parent, false);
            }
            else if (viewType == 5) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_voice, parent, false);
            }
            return null;
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        /**
         * Every row gets the shared avatar, time and resend handling; a row of an unknown type
         * gets nothing else.
         */
        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            ChatTable chatTable = getItem(position);
            showCommon(holder, position, chatTable);
            if (chatTable.type == 0) {
                showTxt(holder, position, chatTable);
            } else if (chatTable.type == 1) {
                showPic(holder, position, chatTable);
            } else if (chatTable.type == 2) {
                showVoice(holder, position, chatTable);
            }
        }
    }

    /**
     * Orders by time, oldest first. Collections.sort is stable, so rows with equal times keep
     * their relative order.
     */
    private class TimeComparator implements Comparator<ChatTable> {

        @Override
        public int compare(ChatTable lhs, ChatTable rhs) {
            long c1 = lhs.time;
            long c2 = rhs.time;
            if (c1 > c2) {
                return 1;
            } else if (c1 < c2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
