/*
 * Runs a one-to-one chat screen with a single remote user over XMPP, backed by a local chat
 * database. The bundle supplies the remote id and name. Setup loads the remote profile over HTTP,
 * then pages stored rows into mMessages, which MessageAdapter renders as sent or received text,
 * picture or voice bubbles. A send writes the row first, shows it, then sends it through the Smack
 * Chat, uploading files by HTTP first, and saves whether it went out, along with the conversation
 * summary row. Worker threads post EventBus events (UserInfoData, ChatListData, ChatNewListData),
 * and main-thread subscribers turn them into list refreshes and scrolling.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.message.ChatDao;
import com.bratetix.taobaobei.db.message.ChatTable;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.module.message.chat.ChatListData;
import com.bratetix.taobaobei.module.message.chat.ChatNewListData;
import com.bratetix.taobaobei.module.message.chat.UserInfoData;
import com.bratetix.taobaobei.module.message.event.FileReceiveEvent;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.module.message.xml.FileXML;
import com.bratetix.taobaobei.module.message.xml.UserInfoXML;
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
import lib.util.DisplayUtil;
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
public class ChatFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView iv_choose;
    private LinearLayout editLL;
    /**
     * True while editLL is visible. It starts true, so the first layout pass with the keyboard
     * closed runs hideEdit once.
     */
    private boolean isEditShow = true;
    /**
     * Reused on each layout pass to receive the window's visible frame, so no Rect is allocated
     * per pass.
     */
    private Rect inputRect = new Rect();
    private Listener listener;
    private ImageView iv_back;
    private TextView tv_send;
    private ImageView iv_voice;
    private ImageView iv_input;
    private TextView tv_input;
    private TextView tv_voice;
    private EditText et_input;
    private ImageView iv_more;
    private ImageView iv_take;
    private LinearLayout moreLL;

    private String mSendTxt;
    private PullLayout pullView;
    private MyRecyclerView rv_list;
    /**
     * Target file of the current camera capture, read back when request code 6 returns in
     * onActivityResult.
     */
    private String mTakePhoto;

    /**
     * Both stay empty until the profile request succeeds. mRemoteAvatar can also be filled by the
     * no-argument getRemoteAvatar.
     */
    private String mAvatarUpdate = "";
    private String mRemoteAvatar = "";

    /**
     * parentLL's layout params, fetched on the first onGlobalLayout and then mutated in place to
     * shift parentLL by the keyboard height.
     */
    private RelativeLayout.LayoutParams lPLL;
    private LinearLayout parentLL;
    private String txtPic;
    private String txtAudio;
    /**
     * Copies of the last sendFile arguments, read only by the no-argument sendXmppFile overload.
     */
    private int mType;
    private long mInterval;
    private String mFilePath;
    private VoiceRecordView recordview;

    private ConversationDao mConversationDao;
    private Conversation mConversation;
    private TextView tv_name;

    private MessageAdapter mAdapter;
    /**
     * Oldest-first list shared by reference with mAdapter. Worker threads never touch it directly;
     * they hand their rows over through rv_list.post.
     */
    private ArrayList<ChatTable> mMessages;


    private ChatManager mChatManager;

    /**
     * Set by mChatManagerListener when createChat's chat is created locally. It stays null if no
     * XMPP connection existed at that time.
     */
    private Chat mChat;
    private ChatDao mChatDao;
    /**
     * Voice button texts: tip1 when idle, tip2 while recording, tip3 or tip4 as the recorder tip
     * depending on how far the finger has slid up. tip5 is the toast for a recording that is too
     * short.
     */
    private String tip1;
    private String tip2;
    private String tip3;
    private String tip4;

    /**
     * Posted once the profile request ends, whether it succeeded or failed. The subscriber reads
     * no fields from it; it serves only as a signal.
     */
    private UserInfoData userInfoData = new UserInfoData();
    private String tip5;
    /**
     * Cached thread pool created lazily by whichever worker method runs first. It lets database
     * loads, uploads and sends run at the same time. It is shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    private String mUserId;
    private String mUserName;
    /**
     * Number of rows asked for on each older-page query.
     */
    private int pageNum = 15;
    /**
     * Row index to scroll to after the next ChatListData refresh. -1 means keep the current
     * position.
     */
    private int scrollPosition = -1;
    /**
     * Id cursors. firstId is the oldest loaded row, used to fetch older pages; lastId is the
     * newest loaded row, used to fetch new arrivals. newChat resets them to Long.MAX_VALUE and
     * Long.MIN_VALUE.
     */
    private long firstId;
    private long lastId;

    /**
     * The voice bubble currently animating, shared between ItemClickListener, which sets it before
     * playback, and the MediaPlayerUtil listener, which starts and resets it.
     */
    private AnimationDrawable animationDrawable;
    private Holder animationHolder;
    private ChatTable mOperateChat;

    /**
     * Single reused event instances. ChatListData triggers a full refresh plus the optional page
     * scroll; ChatNewListData triggers a refresh that sticks to the bottom.
     */
    private ChatListData chatListData = new ChatListData();
    private ChatNewListData chatNewListData = new ChatNewListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_chat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * mUserId is used in equals calls, URLs and the chat address, so the bundle must carry
     * "userid".
     */
    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mUserId = bundle.getString("userid");
        mUserName = bundle.getString("nickname");
    }

    /**
     * Caches display strings, then builds the list. initList must run before newChat, because
     * newChat clears mMessages and notifies mAdapter.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // Stored as the text of picture and voice rows by sendFile, and so copied into the
        // conversation preview.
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

    /**
     * Parks the input bar below the screen until onGlobalLayout sees the keyboard open. For
     * example, a 1920 px screen gives a bottomMargin of 3840.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setEditLLBottom(DisplayUtil.getScreenHeight(getContext()) * 2);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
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
        tv_input = (TextView) findViewById(R.id.tv_input);
        editLL = (LinearLayout) findViewById(R.id.editLL);
    }

    /**
     * Wires every click through onClick, then sets up the keyboard, pull, recorder, touch and
     * player callbacks.
     */
    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        iv_input.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        iv_take.setOnClickListener(this);
        iv_choose.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        tv_input.setOnClickListener(this);

        parentLL.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // parentLL's bottom moved up, as when the keyboard opens and raises its margin, so
                // the list jumps to the newest row to keep it visible.
                if (bottom < oldBottom) {
                    rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
                }
            }
        });

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A pull on the header loads the next older page from the database.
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
                showToastShort(getResources().getString(R.string.Chat_tip_1));
                tv_voice.setText(tip1);

            }

            @Override
            public void onCancel() {
                tv_voice.setText(tip1);
            }

            @Override
            public void onFinish(String filepath, long interval) {
                tv_voice.setText(tip1);
                // Recordings shorter than 500 ms are dropped with the tip5 toast and never sent.
                if (interval < 500) {
                    showToastShort(tip5);

                } else {
                    sendVoice(filepath, interval);
                }
            }
        });

        tv_voice.setOnTouchListener(new View.OnTouchListener() {
            // Y of the press, kept across events of the same gesture to measure how far the finger
            // has slid up.
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        // Each press records into a new DIR.CHAT file named by the current
                        // millisecond time.
                        recordview.start(DIR.CHAT + DateUtil.getCurrentMS() + ".mp3");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float nowY = event.getY();
                        // Y grows downward, so downY - nowY is the upward slide. A press at 400
                        // now at 220 gives 180, which is over 150, so the cancel tip (tip4) shows.
                        if (downY - nowY > 150) {
                            recordview.notifyTip(tip4);
                        } else {
                            recordview.notifyTip(tip3);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recordview.cancel();
                        break;
                    // Releasing after sliding more than 150 px up discards the recording.
                    // Otherwise stop ends it and the recorder's onFinish decides whether to send.
                    case MotionEvent.ACTION_UP:
                        float upY = event.getY();
                        if (downY - upY > 150) {
                            recordview.cancel();
                        } else {
                            recordview.stop();
                        }
                        break;
                }
                // Returning true keeps this view receiving the MOVE and UP events of the gesture.
                return true;
            }
        });

        // MediaPlayerUtil is a shared singleton, so this listener is cleared in onDestroy. It
        // swaps the bubble's static icon for its animation while playing, using the holder and
        // drawable that ItemClickListener stores before calling play.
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
                    // Rewinds to the first frame. Nulling the field keeps a later onStart from
                    // restarting an animation that belongs to a finished clip.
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
        // Removed again in onDestroyView.
        parentLL.getViewTreeObserver().addOnGlobalLayoutListener(this);

        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // tv_input mirrors the draft so the visible input-mode text shows what et_input
                // holds; tapping tv_input focuses et_input.
                tv_input.setText(et_input.getText().toString());
            }
        });
    }


    /**
     * Dispatches clicks by view id after the base class's own handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_send:
                // The text is read before the keyboard is hidden and focus is cleared; hiding the
                // keyboard then collapses the input bar through onGlobalLayout.
                sendText();
                SysUtil.hideSoftInput(et_input);
                et_input.clearFocus();
                break;
            case R.id.iv_voice:
                // Switches to voice input only once RECORD_AUDIO is granted; otherwise the denial
                // callbacks show a toast.
                ChatFragmentPermissionsDispatcher.voiceModeWithPermissionCheck(ChatFragment.this);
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
                // Request code 5 is matched in onActivityResult as a gallery pick.
                SysUtil.choosePhoto(this, 5);
                break;
            case R.id.iv_take:
                ChatFragmentPermissionsDispatcher.takeCameraWithPermissionCheck(ChatFragment.this);
                break;
            case R.id.tv_input:
                et_input.requestFocus();//获取焦点 光标出现
                SysUtil.showSoftInput(et_input);
                break;
        }
    }


    /**
     * Requires editLL to sit in a RelativeLayout, since its params are cast to
     * RelativeLayout.LayoutParams.
     */
    private void setEditLLBottom(int bottom) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editLL.getLayoutParams();
        lp.bottomMargin = bottom;
        editLL.setLayoutParams(lp);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's size while it is hidden.
     */
    private void hideEdit() {
        editLL.setVisibility(View.INVISIBLE);
        isEditShow = false;
    }


    /**
     * Opening the bar also closes the more panel, so the two never show together after the
     * keyboard opens.
     */
    private void showEdit() {
        editLL.setVisibility(View.VISIBLE);
        isEditShow = true;
        if (moreLL.getVisibility() == View.VISIBLE) {
            moreLL.setVisibility(View.GONE);
        }
    }

    /**
     * Keyboard height is the screen height minus the visible frame's bottom. On a 1920 px screen
     * with the frame ending at 1100, 820 exceeds 1920 / 5 = 384, so the keyboard counts as open
     * and both editLL and parentLL get a bottom margin of 820. With the frame ending at 1920 the
     * height is 0, so it counts as closed. The isEditShow checks make each branch act once per
     * change, since setLayoutParams triggers another layout pass. Any exception is ignored and
     * leaves the layout as it was.
     */
    @Override
    public void onGlobalLayout() {
        try {
            parentLL.getWindowVisibleDisplayFrame(inputRect);
            int screenHeight = DisplayUtil.getDisplayMetrics(getContext()).heightPixels;
            int keyboardHeight = screenHeight - inputRect.bottom;
            if (lPLL == null) {
                lPLL = (RelativeLayout.LayoutParams) parentLL.getLayoutParams();
            }
            if (Math.abs(keyboardHeight) > screenHeight / 5) {//软键盘打开
                if (!isEditShow) {
                    setEditLLBottom(keyboardHeight);
                    showEdit();

                    lPLL.bottomMargin = keyboardHeight;
                    parentLL.setLayoutParams(lPLL);
                }
            } else {
                if (isEditShow) {
                    hideEdit();
                    lPLL.bottomMargin = 0;
                    parentLL.setLayoutParams(lPLL);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        // Voice playback stops whenever the fragment pauses.
        MediaPlayerUtil.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The global-layout listener sits on the window's observer, which outlives this view, so
        // it is removed here while parentLL is still attached.
        parentLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    /**
     * Detaches this fragment from the shared player and from EventBus, and drops the cached item
     * listeners. shutdownNow then interrupts running workers and discards queued ones. Finally it
     * removes the chat listener and closes the current chat.
     */
    @Override
    public void onDestroy() {
        MediaPlayerUtil.getInstance().setListener(null);
        EventBus.getDefault().unregister(this);
        clearItemListener();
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
     * Starts the screen for mUserId. The sentinel cursors make the first findChat start from the
     * newest rows, and lastId == Long.MIN_VALUE marks that the first page is still to come. The
     * progress shown here is dismissed in onUserInfoChange, which is also what starts the first
     * database load, so stored messages appear only after the profile request ends.
     */
    private void newChat() {
        firstId = Long.MAX_VALUE;
        lastId = Long.MIN_VALUE;
        tv_name.setText(mUserName);
        inputMode();
        showProgress();
        getUserInfo();
        createChat();
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Text mode: the voice toggle and the draft text show; the input toggle and the hold-to-talk
     * button are hidden.
     */
    private void inputMode() {
        iv_voice.setVisibility(View.VISIBLE);
        iv_input.setVisibility(View.INVISIBLE);
        tv_input.setVisibility(View.VISIBLE);
        tv_voice.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached through the dispatcher once RECORD_AUDIO is granted. It is the mirror image of
     * inputMode.
     */
    @NeedsPermission(android.Manifest.permission.RECORD_AUDIO)
    public void voiceMode() {
        iv_voice.setVisibility(View.INVISIBLE);
        iv_input.setVisibility(View.VISIBLE);
        tv_input.setVisibility(View.INVISIBLE);
        tv_voice.setVisibility(View.VISIBLE);
    }

    /**
     * Reached through the dispatcher once CAMERA is granted. Request code 6 is matched in
     * onActivityResult, which sends mTakePhoto as a picture.
     */
    @NeedsPermission(android.Manifest.permission.CAMERA)
    public void takeCamera() {
        mTakePhoto = DIR.CHAT + DateUtil.getCurrentMS() + ".jpg";
        SysUtil.startCamera(this, new File(mTakePhoto), 6);
    }

    /**
     * Fetches the remote profile. On api_code "200" it replaces the name and builds the avatar URL
     * from the id and avatar update time. Parse failures are ignored. Both success and failure
     * post userInfoData, so the progress always ends and the first page still loads.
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

    /**
     * The adapter keeps the same mMessages list, so later changes need only a notify call.
     */
    private void initList() {
        mMessages = new ArrayList<>();
        mAdapter = new MessageAdapter(getActivity(), mMessages);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mAdapter);
    }


    /**
     * On a worker, asks the DAO for a page of pageNum rows keyed by firstId, sorts it oldest
     * first, and moves firstId to the page's first id. The page is put in front of mMessages, and
     * scrollPosition is set to its last index. With 15 rows the view lands on index 14, the row
     * just above the previous top. An empty result clears scrollPosition but still posts
     * chatListData, so the pull header finishes.
     */
    private void queryChatFromDB() {


        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatTable> chats = (ArrayList<ChatTable>) getChatDao().findChat(mUserId, firstId, pageNum);

                if (chats != null && chats.size() != 0) {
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
                } else {
                    scrollPosition = -1;
                }
                EventBus.getDefault().post(chatListData);
            }
        });
    }

    /**
     * Linear scan by row id. Rows inserted by sendText and sendFile are added to mMessages
     * directly and do not move lastId, so a later findNewChat can return them again; this check
     * drops them.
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
     * Sorts in place and returns the same list, oldest first.
     */
    private ArrayList<ChatTable> sortMessages(ArrayList<ChatTable> cities) {
        Collections.sort(cities, new TimeComparator());
        return cities;
    }

    /**
     * On a worker, fetches rows newer than lastId for this user. It treats the result's last row
     * as the newest without sorting, moves lastId to it, and refreshes the conversation. Then, on
     * the main thread, it appends rows not yet shown. An empty result posts nothing.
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
     * Finds or creates the conversation row for mUserId. A new row is inserted empty first to
     * obtain its id, then filled and updated. The preview copies the message's type, time, file,
     * location and text, and unreadcount is set to 0. It is called from worker threads.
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
     * Lazily fetched from the current user's database and reused.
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
     * Prefers the avatar URL from the fetched profile and falls back to the one stored in the row.
     */
    private String getRemoteAvatar(ChatTable message) {
        return TextUtils.isEmpty(mRemoteAvatar) ? message.remoteavatar : mRemoteAvatar;
    }

    /**
     * Used when building rows to send. If no profile avatar is known, it builds a URL with a null
     * update time and caches it in mRemoteAvatar, so the one-argument overload returns that URL
     * from then on.
     */
    private String getRemoteAvatar() {
        if (TextUtils.isEmpty(mRemoteAvatar)) {
            mRemoteAvatar = NetConfig.getAvatar(mUserId, null);
        }
        return mRemoteAvatar;
    }

    /**
     * Prefers the fetched or bundle name, otherwise the row's stored name.
     */
    private String getRemoteName(ChatTable message) {
        return TextUtils.isEmpty(mUserName) ? message.remotename : mUserName;
    }

    /**
     * Removes the old listener and closes the old chat, then registers mChatManagerListener before
     * createChat, so chatCreated with createdLocally true can store the new chat in mChat. The
     * address is mUserId plus "@" plus CHAT_SERVER. With no connection nothing is created.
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
     * Blocking multipart POST of the file with the "message_upload" action and the user token, so
     * it must run on a worker. It returns the parsed response only for api_code "200", and null
     * for no response, a read error, a parse error or any other code.
     */
    private UpLoadFileResponse upLoadFile(String filepath) {
        HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        requestParam.action("message_upload");
        requestParam.add("token", App.getApp().getUserInfo().token);
        File file = new File(filepath);
        requestParam.add("file", file);
        Response response = HttpUtils.getInstance().executePost(NetConfig.HOST + "iumobile/apis/index.php?", requestParam, new HttpListener());
        if (response == null) {
            return null;
        }
        String result = null;
        try {
            result = response.body().string();
        } catch (IOException e) {
        }
        if (response == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            UpLoadFileResponse responseResult = gson.fromJson(result, UpLoadFileResponse.class);
            if (responseResult.getApi_code().equals("200")) {
                return responseResult;
            }
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * Runs after the profile request ends: it ends the progress, shows the possibly updated name
     * and loads the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData event) {
        dismissProgress();
        tv_name.setText(mUserName);
        queryChatFromDB();
    }

    /**
     * Ends the pull header animation and redraws every row, as after a page load or after a send's
     * result is saved.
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
     * Follows new rows only when the view is within two rows of the bottom. With 30 rows and last
     * visible index 27, 29 - 27 = 2, so it scrolls; at index 20, 9 > 2, so the position is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatNewListData event) {
        mAdapter.notifyDataSetChanged();
        if ((mMessages.size() - 1) - rv_list.getLastVisiblePosition() <= 2) {
            rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
        }
    }


    /**
     * Delivered off the main thread. Messages from other users are ignored; those from mUserId
     * fetch rows newer than lastId.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        if (mUserId.equals(event.remoteid)) {
            queryNewFromDB();
        }
    }

    /**
     * A file for this user finished arriving, so all rows are rebound to pick it up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileReceived(FileReceiveEvent event) {
        if (event.userid.equals(mUserId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The rationale step asks again right away without showing any explanation.
     */
    @OnShowRationale(android.Manifest.permission.RECORD_AUDIO)
    public void showAudioPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    /**
     * Denial and "never ask again" both show the same failure toast, for the microphone here and
     * for the camera below.
     */
    @OnPermissionDenied(android.Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(android.Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnShowRationale(android.Manifest.permission.CAMERA)
    public void showCameraPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(android.Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(android.Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Forwards results to the dispatcher so the granted or denied callbacks above run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChatFragmentPermissionsDispatcher.onRequestPermissionsResult(ChatFragment.this, requestCode, grantResults);
    }

    /**
     * Binds the parts every bubble shares: the avatar, the time label, and the resend marker,
     * which shows for rows whose send failed. The listener comes from the per-row cache, so
     * rebinding a recycled view reuses it.
     */
    private void showCommon(Holder holder, int position, ChatTable item) {
        if (item.issend) {
            ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, NetConfig.getAvatar(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time));//我的头像必须从本地拿，以可以得到头像的更新
        } else {
            ImageUtil.showUrl(this, holder.iv_avatar, 100, 100, getRemoteAvatar(item));
        }
        // INVISIBLE keeps the label's space.
        if (needShowTime(position)) {
            holder.tv_time.setText(DateUtil.getFixedTime(item.time, "MM-dd HH:mm"));
            holder.tv_time.setVisibility(View.VISIBLE);
        } else {
            holder.tv_time.setVisibility(View.INVISIBLE);
        }
        if (item.success) {
            holder.v_resend.setVisibility(View.INVISIBLE);
        } else {
            holder.v_resend.setVisibility(View.VISIBLE);
        }
        holder.v_resend.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * Text rows show their stored text.
     */
    private void showTxt(Holder holder, int position, ChatTable item) {
        holder.tv_text.setText(item.text);
    }

    /**
     * Picture rows load the local file; a tap on the bubble opens it full screen through
     * ItemClickListener.
     */
    private void showPic(Holder holder, int position, ChatTable item) {
        ImageUtil.showFileCacheResult(this, holder.iv_pic, item.file);
        holder.bubbleLL.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * Milliseconds are truncated to whole seconds, so 2900 ms shows 2 followed by a double-quote
     * mark.
     */
    private void showVoice(Holder holder, int position, ChatTable item) {
        int interval = (int) (item.interval / 1000);
        holder.tv_interval.setText(interval + "\"");
        holder.bubbleLL.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * Caches one listener per key; callers pass the row id. A cache hit only swaps in the current
     * holder, so the ChatTable object it holds is the one from that row's first bind.
     */
    private ItemClickListener addItemListener(long userid, ChatTable item, Holder holder) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item, holder);
            mUserInfoListeners.put(userid, listener);
        } else {
            listener.upDateHolder(holder);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Created lazily. Entries are added in addItemListener and removed only by clearItemListener.
     */
    private HashMap<Long, ItemClickListener> mUserInfoListeners;

    /**
     * The first row always shows its time; later rows show it when the gap to the previous row
     * exceeds 15 whole minutes. Integer division truncates, so a gap of 959999 ms gives 15 and no
     * label, while 16 minutes shows one. Math.abs covers rows whose times are out of order.
     */
    private boolean needShowTime(int postion) {
        if (postion == 0) {
            return true;
        }
        long last = mMessages.get(postion - 1).time;
        long self = mMessages.get(postion).time;

        return Math.abs((self - last) / 1000 / 60) > 15;
    }

    /**
     * Only RESULT_OK is handled. Code 5 resolves the gallery Uri to a file path; code 6 sends the
     * file stored in mTakePhoto.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    String path = SysUtil.getRealpathFromUri(getActivity(), data.getData());
                    sendPic(path);
                    break;
                case 6:
                    sendPic(mTakePhoto);
                    break;
            }
        }
    }

    /**
     * Type 1 is a picture and has no duration.
     */
    private void sendPic(String filepath) {
        sendFile(1, filepath, 0);
    }

    /**
     * Type 2 is voice; interval is the recording length in milliseconds.
     */
    private void sendVoice(String filepath, long interval) {
        sendFile(2, filepath, interval);
    }

    /**
     * Empty input sends nothing. The worker builds a type 0 row marked successful, so it shows
     * without the resend marker while the send is pending. It makes sure mConversation exists so
     * the row gets a conversation_id, inserts the row to get its id and shows it. It then sends
     * over XMPP, saves the real success flag and redraws the list, and finally refreshes the
     * conversation preview.
     */
    private void sendText() {
        mSendTxt = et_input.getText().toString();
        final String sendTxt = mSendTxt;
        if (!TextUtils.isEmpty(mSendTxt)) {
            // The input is cleared right away, and the text is kept in sendTxt for the worker
            // thread.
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

                    boolean isSuccess = sendXmppTxt(sendTxt);
                    chat.success = isSuccess;
                    getChatDao().update(chat);
                    EventBus.getDefault().post(chatListData);


                    upDateConversation(chat);

                }
            });

        }
    }

    /**
     * Resends the last text read by sendText.
     */
    private boolean sendXmppTxt() {
        return sendXmppTxt(mSendTxt);
    }

    /**
     * Builds a message with the text as body plus a UserInfoXML extension carrying this user's
     * avatar update time and nickname. It returns true only when sendMessage does not throw; a
     * null mChat throws inside the try and yields false.
     */
    private boolean sendXmppTxt(String text) {
        boolean result = false;
        Message message = new Message();
        message.addBody("", text);
        UserInfoXML userinfoextension = new UserInfoXML();
        userinfoextension.setAvatar(App.getApp().getUserInfo().update_avatar_time);
        userinfoextension.setName(App.getApp().getUserInfo().nickname);
        message.addExtension(userinfoextension);
        try {
            mChat.sendMessage(message);
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Stores only chats this side created, which are the ones createChat starts. As a field
     * initializer it exists before createChat first registers it.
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
     * Stores type, path and duration in fields as well, while the worker uses the parameters
     * directly.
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


                // The upload and then the message must both succeed; a failure at either step
                // saves the row as failed, so its resend marker appears.
                boolean isSuccess = sendXmppFile(type, filepath, interval);
                chat.success = isSuccess;
                getChatDao().update(chat);
                EventBus.getDefault().post(chatListData);

                upDateConversation(chat);

            }
        });
    }

    /**
     * Sends again using the arguments of the last sendFile call.
     */
    private boolean sendXmppFile() {
        return sendXmppFile(mType, mFilePath, mInterval);
    }

    /**
     * Uploads first; without a valid upload response no message is sent. The message has no body,
     * only the sender extension and a FileXML giving the type, duration and the uploaded file's
     * server URL.
     */
    private boolean sendXmppFile(int type, String filepath, long interval) {
        boolean result = false;
        UpLoadFileResponse response = upLoadFile(filepath);
        if (response == null) {
            return result;
        }
        Message message = new Message();
        UserInfoXML userinfoextension = new UserInfoXML();
        userinfoextension.setAvatar(App.getApp().getUserInfo().update_avatar_time);
        userinfoextension.setName(App.getApp().getUserInfo().nickname);
        message.addExtension(userinfoextension);
        FileXML fileextension = new FileXML();
        fileextension.setType(type);
        fileextension.setTime(interval);
        fileextension.setFilename(response.url);
        message.addExtension(fileextension);
        try {
            mChat.sendMessage(message);
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Resends the existing row without inserting a new one. It passes the row's own text or file
     * fields to the send methods, so two resends in quick succession each send their own row,
     * then saves only the new success flag.
     */
    private void resendMessage(final ChatTable chat) {
        // Types 0, 1 and 2 are handled; any other type does nothing.
        mOperateChat = chat;
        switch (chat.type) {
            case 0:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuccess = sendXmppTxt(chat.text);
                        chat.success = isSuccess;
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
                        boolean isSuccess = sendXmppFile(chat.type, chat.file, chat.interval);
                        chat.success = isSuccess;
                        getChatDao().update(chat);
                        EventBus.getDefault().post(chatListData);

                    }
                });
                break;
        }
    }

    /**
     * The host sets this to receive the close callback; the back button does nothing until it is
     * set.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();
    }

    /**
     * Orders rows by time, oldest first. Comparing instead of subtracting avoids truncating a long
     * difference to int. Collections.sort is stable, so rows with equal times keep their DAO
     * order.
     */
    private class TimeComparator implements Comparator<ChatTable> {
        public int compare(ChatTable o1, ChatTable o2) {
            long a = o1.time;
            long b = o2.time;
            return a > b ? 1 : a < b ? -1 : 0;
        }
    }

    /**
     * Binds mMessages through BaseAdapter. View types 0 to 2 are sent text, picture and voice; 3
     * to 5 are the received ones.
     */
    private class MessageAdapter extends BaseAdapter<Holder, ChatTable> {

        public MessageAdapter(Context context, ArrayList<ChatTable> datas) {
            super(context, datas);
        }

        /**
         * A sent row of an unknown type keeps the initial 0, and a received one falls to 3, so
         * both render as text. A received picture maps to 4.
         */
        @Override
        public int getItemViewType(int position) {
            ChatTable item = getItem(position);
            int type = 0;//0 text 1 pic 2 voice
            if (item.issend) {
                if (item.type == 0) {
                    type = 0;
                } else if (item.type == 1) {
                    type = 1;
                } else if (item.type == 2) {
                    type = 2;
                }
            } else {
                if (item.type == 0) {
                    type = 3;
                } else if (item.type == 1) {
                    type = 4;
                } else if (item.type == 2) {
                    type = 5;
                } else {
                    type = 3;
                }
            }

            return type;
        }

        /**
         * getItemViewType only returns 0 to 5, so each type gets one of the six layouts.
         */
        @Override
        public View createItemView(ViewGroup viewGroup, int viewType) {
            View view = null;
            if (viewType == 0) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_txt, viewGroup, false);
            } else if (viewType == 1) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_pic, viewGroup, false);
            } else if (viewType == 2) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_voice, viewGroup, false);
            } else if (viewType == 3) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_txt, viewGroup, false);
            } else if (viewType == 4) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_pic, viewGroup, false);
            } else if (viewType == 5) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_voice, viewGroup, false);
            }
            return view;
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View view, int viewType) {
            Holder holder = new Holder(view);

            return holder;
        }

        /**
         * Common parts first, then the part for the row's type; an unknown type binds only the
         * common parts.
         */
        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            ChatTable item = getItem(position);
            showCommon(holder, position, item);
            if (item.type == 0) {
                showTxt(holder, position, item);
            } else if (item.type == 1) {
                showPic(holder, position, item);
            } else if (item.type == 2) {
                showVoice(holder, position, item);
            }
        }
    }

    /**
     * Looks up every id any bubble layout may hold. A field is null when the inflated layout lacks
     * that id, and the bind methods only touch the fields for the row's own type.
     */
    private class Holder extends RecyclerView.ViewHolder {
        private ImageView iv_avatar;
        private TextView tv_time;
        private View v_resend;
        private TextView tv_text;
        private ImageView iv_pic;
        private TextView tv_interval;
        private ImageView iv_voice;
        private ImageView iv_anim;
        private View bubbleLL;

        public Holder(View itemView) {
            super(itemView);
            iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            v_resend = itemView.findViewById(R.id.v_resend);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tv_interval = (TextView) itemView.findViewById(R.id.tv_interval);
            iv_voice = (ImageView) itemView.findViewById(R.id.iv_voice);
            iv_anim = (ImageView) itemView.findViewById(R.id.iv_anim);
            bubbleLL = (View) itemView.findViewById(R.id.bubbleLL);
        }
    }

    /**
     * One listener serves both the bubble and the resend marker, choosing by the clicked view's
     * id. It keeps the row from its first bind and the latest holder that addItemListener handed
     * it.
     */
    private class ItemClickListener implements View.OnClickListener {

        private ChatTable mItem;
        private Holder mHolder;

        public ItemClickListener(ChatTable item, Holder holder) {
            mItem = item;
            mHolder = holder;
        }

        public void upDateHolder(Holder holder) {
            mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bubbleLL:
                    // Pictures open full screen from the local file.
                    if (mItem.type == 1) {
                        LargePicActivity.startFrom(getActivity(), mItem.file);
                    } else if (mItem.type == 2) {
                        // Resets the previous voice bubble's animation and icon before this one
                        // takes over, so only one bubble animates. The player's onStart then
                        // starts the stored drawable. iv_anim's drawable must be an
                        // AnimationDrawable.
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
                    // Retries the send of this row in place.
                    resendMessage(mItem);
                    break;
            }
        }
    }
}
