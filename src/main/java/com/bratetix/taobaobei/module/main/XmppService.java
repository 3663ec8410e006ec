/*
 * Runs as a background Android service that signs the current user into an XMPP chat server and
 * turns incoming messages into local records and notifications. onCreate starts connecting on a
 * worker thread that retries until login succeeds, then hands the connection to App, while the
 * chat and reconnection managers are attached at once on the calling thread. Chats opened by the
 * other side get a message listener that sorts by sender: admin and pubsub pushes become system
 * notifications when the user has push on, and other senders' messages are stored, may start a
 * file download and are announced on EventBus. onDestroy sets a flag the worker thread reads,
 * disconnects and detaches listeners.
 */
package com.bratetix.taobaobei.module.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.message.ChatTable;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.message.event.FileReceiveEvent;
import com.bratetix.taobaobei.module.message.event.NewXmppMessageEvent;
import com.bratetix.taobaobei.module.message.xml.FileXML;
import com.bratetix.taobaobei.module.message.xml.UserInfoXML;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;
import lib.util.PackageUtil;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppService extends Service {

    private static final String TAG = "XMPPConnection";
    /**
     * The one connection for this service's lifetime, created in connectXmpp and shared by the
     * worker thread, the managers and onDestroy.
     */
    private XMPPTCPConnection conn;
    /**
     * Volatile because onDestroy writes it on the main thread while the connecting thread reads it
     * between attempts.
     */
    private volatile boolean mDestroyed;

    private ReconnectionManager mReconnectionManager;
    private ChatManager mChatManager; // For Chat

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only used in started form.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectXmpp();
    }

    /**
     * Credentials are the stored user id and token; TLS is required and the client resource is
     * fixed, so the full address reads like "id@server/android".
     */
    private void connectXmpp() {
        UserInfo userInfo = App.getApp().getUserInfo();
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(userInfo.userid, userInfo.token)
                .setHost(NetConfig.CHAT_SERVER)
                .setServiceName(NetConfig.CHAT_SERVER)
                .setResource("android")
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCompressionEnabled(false)
                .build();

        // Listeners below only log each connection state change under TAG; they do not alter
        // state.
        conn = new XMPPTCPConnection(config);
        conn.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.d(TAG, "connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d(TAG, "authenticated");
            }

            @Override
            public void connectionClosed() {
                Log.d(TAG, "connectionClosed");
            }


            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d(TAG, "connectionClosedOnError");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d(TAG, "reconnectionSuccessful");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d(TAG, "reconnectingIn");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d(TAG, "reconnectionFailed");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Automatic reconnection only follows a connection that was signed in once, so a
                // first connect or login that fails is tried again until the service is destroyed.
                while (!mDestroyed) {
                    try {
                        conn.connect();
                        conn.login();
                        // If the service was destroyed while connect or login was blocking, the
                        // fresh connection is closed and never passed to App.
                        if (mDestroyed) {
                            conn.disconnect();
                            return;
                        }
                        App.getApp().initXmpp(conn);
                        return;
                    } catch (SmackException e) {
                        Log.e(TAG, e.toString(), e);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    } catch (XMPPException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                    // Any failed attempt leaves the connection closed before the 5 second wait, so
                    // the next loop starts again from connect.
                    conn.disconnect();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait ends the retry loop for good.
                        return;
                    }
                }
            }
        }).start();

        // These run right after the thread starts, so listeners and reconnection are bound to conn
        // before login finishes and cover every later message.
        mChatManager = ChatManager.getInstanceFor(conn);
        mChatManager.addChatListener(mChatManagerListener);
        mReconnectionManager = ReconnectionManager.getInstanceFor(conn);
        mReconnectionManager.enableAutomaticReconnection();


    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        // Disconnect only when already connected; the flag above is what stops a retry loop still
        // running.
        if (conn != null && conn.isConnected()) {
            conn.disconnect();
        }
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
            mChatManager = null;
        }

        if (mReconnectionManager != null) {
            mReconnectionManager.disableAutomaticReconnection();
            mReconnectionManager = null;
        }
        super.onDestroy();
    }


    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            // Only chats started by the remote side get the message listener, so replies in
            // locally opened chats are not routed through it.
            if (!createdLocally) {
                chat.addMessageListener(mChatMessageListener);
            }
        }
    };

    private ChatMessageListener mChatMessageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            // The sender id is the part of the "from" address before '@', so
            // "10086@server/android" gives "10086"; "admin" and "pubsub" are reserved senders.
            String userid = message.getFrom().split("@")[0];
            Log.d("XMPPConnection", userid);
            if (userid.equals("admin")) {
                // Push-type messages are dropped silently when the user's ispushon flag is off;
                // ordinary chat messages are never filtered by it.
                if (App.getApp().getUserInfo().ispushon) {
                    onGetAdminMessage(message);
                }
            } else if (userid.equals("pubsub")) {
                if (App.getApp().getUserInfo().ispushon) {
                    onGetPubsubMessage(message);
                }
            } else {
                onGetChatMessage(userid, message);
            }
        }
    };


    /**
     * 后台app推的消息
     *
     * @param message
     */
    private void onGetAdminMessage(Message message) {
        // Fields start empty so a body that fails JSON parsing still produces a notification, with
        // whatever was read before the error.
        String msg = "";
        String title = "";
        String content = "";
        String type = "";
        String roomnumber = "";
        try {
            msg = message.getBody();
            JSONObject jsonObject = new JSONObject(msg);
            title = jsonObject.optString("title");
            content = jsonObject.optString("content");
            type = jsonObject.optString("type");
            // A room number is read only for type "1", the live-room case handled in showNotify.
            if (type.equals("1")) {
                roomnumber = jsonObject.optString("roomnumber");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        showNotify(title, content, type, roomnumber);
    }

    /**
     * 直播的推送
     *
     * @param message
     */
    private void onGetPubsubMessage(Message message) {
        String title = "";
        String content = "";
        String type = "";
        String roomnumber = "";
        // The pubsub payload is read by regular expressions over the whole serialized stanza
        // rather than by walking its elements.
        XmlStringBuilder xml = message.toXML();
        // Each pattern needs at least one character between the tag name and '>', such as a
        // namespace, so "<title xmlns='x'>Live</title>" yields "Live"; type captures a single
        // digit and roomnumber only digits.
        String regroommumber = "<roomnumber.+>([0-9]+)</roomnumber>";
        String regtype = "<type.+>([0-9])</type>";
        String regcontent = "<content.+>(.+)</content>";
        String regtitle = "<title.+>(.+)</title>";

        Pattern ptitle = Pattern.compile(regtitle);
        Matcher mtitle = ptitle.matcher(xml);
        // Looping over find keeps the last match, so a value missing from the stanza stays an
        // empty string.
        while (mtitle.find()) {
            title = mtitle.group(1);
        }

        Pattern ptype = Pattern.compile(regtype);
        Matcher mtype = ptype.matcher(xml);
        while (mtype.find()) {
            type = mtype.group(1);
        }

        Pattern pcontent = Pattern.compile(regcontent);
        Matcher mcontent = pcontent.matcher(xml);
        while (mcontent.find()) {
            content = mcontent.group(1);
        }

        Pattern proomnumber = Pattern.compile(regroommumber);
        Matcher mroomnumber = proomnumber.matcher(xml);
        while (mroomnumber.find()) {
            roomnumber = mroomnumber.group(1);
        }
        showNotify(title, content, type, roomnumber);
    }

    private void showNotify(String title, String content, String type, String roomnumber) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setAutoCancel(true);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));//大图标
        builder.setSmallIcon(R.mipmap.ic_launcher);//小图标
        builder.setTicker(getResources().getString(R.string.Xmpp_txt_1));
        builder.setContentTitle(title);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentText(content);

        // Default notification id is derived from the current time of day via DateUtil; it doubles
        // as the PendingIntent request code below.
        int notifyid = (int) DateUtil.formatDate(DateUtil.formatDate(DateUtil.getCurrentMS(), "HH:mm:ss"), "HH:mm:ss");
        Intent intent = new Intent(XmppReceiver.ACTION);
        XmppEvent event = new XmppEvent();
        // For live pushes the room number becomes the id, e.g. "1024" gives 1024, so a later push
        // for the same room replaces the earlier notification.
        if (type.equals("1")) {//是直播
            try {
                // If the room number is empty or not numeric, parsing throws first, leaving the
                // time-based id and an event without type or room.
                notifyid = Integer.parseInt(roomnumber);
                event.roomnumber = roomnumber;
                event.type = XmppEvent.WATCHLIVE;
            } catch (Exception e) {
                //无法解析转换
            }
        } else {
            event.type = XmppEvent.NOTICELIST;
        }
        intent.putExtra("xmppevent", event);
        // Same request code plus FLAG_UPDATE_CURRENT means a notification sharing an id also has
        // its broadcast extras replaced by the newest event.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);// 执行Intent
        //发送通知
        NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        manager.notify(notifyid, builder.build());
    }


    /**
     * 聊天消息
     *
     * @param userid  此消息是谁发来的
     * @param message
     */
    private void onGetChatMessage(final String userid, Message message) {
        //解析类型，不是空的，就是文件
        //用户还是文件，需要解析
        List<ExtensionElement> elementList = message.getExtensions();
        UserInfoXML userextension = null;
        FileXML fileextension = null;
        try {
            // Only DefaultExtensionElement entries are read; a non-numeric file type throws out to
            // the outer catch, which logs and stops scanning the rest.
            for (ExtensionElement element : elementList) {
                if (!(element instanceof DefaultExtensionElement)) {
                    continue;
                }
                DefaultExtensionElement defaultele = (DefaultExtensionElement) element;
                if (defaultele.getElementName().equals("userinfo")) {
                    userextension = new UserInfoXML();
                    userextension.setAvatar(defaultele.getValue("avatar"));
                    userextension.setName(defaultele.getValue("name"));
                } else if (defaultele.getElementName().equals("fileinfo")) {
                    fileextension = new FileXML();
                    fileextension.setFilename(defaultele.getValue("filename"));
                    fileextension.setType(Integer.valueOf(defaultele.getValue("type")));
                    try {
                        // A missing or bad duration falls back to 0 instead of failing the
                        // message.
                        fileextension.setTime(Long.valueOf(defaultele.getValue("time")));
                    } catch (Exception e) {
                        fileextension.setTime(0L);
                    }
                    // The filename field arrives holding the download URL; it is swapped for the
                    // local cache path so the saved message points to the local file.
                    String url = fileextension.getFilename();
                    // The cache name is the current millisecond count, e.g. 123456 gives DIR.CHAT
                    // + "123456".
                    File file = new File(getCacheFilePath("" + DateUtil.getCurrentMS()));//暂时取这个名字
                    fileextension.setFilename(file.getPath());
                    final String useridFinal = userid;
                    // The download runs while the message is saved, so the stored path may not
                    // exist yet; FileReceiveEvent with the sender id is posted once loading
                    // finishes.
                    HttpUtils.getInstance().load(url, file.getAbsolutePath(), new HttpListener() {
                        @Override
                        public void onLoadFileDone(String filepath) {
                            super.onLoadFileDone(filepath);
                            FileReceiveEvent event = new FileReceiveEvent();
                            event.userid = useridFinal;
                            EventBus.getDefault().post(event);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        String remotename = "";
        String remoteavatar = "";
        String file = null;
        long time = 0;
        long interval = 0;
        String text = null;
        if (userextension != null) {
            remotename = userextension.getName();
            // Without a userinfo extension, name and avatar stay empty and those empty values are
            // written over the stored conversation below.
            remoteavatar = NetConfig.getAvatar(userid, userextension.getAvatar());
        }
        time = DateUtil.getCurrentMS();
        int type = 0;
        if (fileextension != null) {
            type = fileextension.getType();
            file = fileextension.getFilename();
            interval = fileextension.getTime();
            // File types 1 and 2 get fixed resource text as their preview; any other file type
            // leaves text null.
            switch (type) {
                case 1:
                    text = getResources().getString(R.string.Xmpp_txt_2);
                    break;
                case 2:
                    text = getResources().getString(R.string.Xmpp_txt_3);
                    break;
            }
        } else {
            text = message.getBody();
        }

        //更新消息到本地
        ConversationDao conversationDao = App.getApp().getUserDB().getConversationDao();
        Conversation conversationTable = conversationDao.findConversation(userid);
        // A new conversation is inserted first only to obtain its id, which the update and the
        // chat row's conversation_id both need.
        if (conversationTable == null) {
            conversationTable = new Conversation();
            conversationTable.unreadcount = 1;
            long insert = conversationDao.insert(conversationTable);
            conversationTable.id = insert;
        } else {
            // Each incoming message adds one unread count; a new conversation starts at 1.
            conversationTable.unreadcount++;
        }
        conversationTable.remoteavatar = remoteavatar;
        conversationTable.remoteid = userid;
        conversationTable.remotename = remotename;
        conversationTable.time = time;
        conversationTable.type = type;
        conversationTable.file = file;
        conversationTable.text = text;
        // All display fields are overwritten with the newest message, so the conversation always
        // reflects the latest sender info and preview.
        conversationDao.update(conversationTable);

        ChatTable messageTable = new ChatTable();
        messageTable.remotename = remotename;
        messageTable.conversation_id = conversationTable.id;
        messageTable.remoteavatar = remoteavatar;
        messageTable.remoteid = userid;
        messageTable.time = time;
        // Received messages are stored as not sent by us and already successful.
        messageTable.issend = false;
        messageTable.success = true;
        messageTable.type = type;
        messageTable.file = file;
        messageTable.interval = interval;
        messageTable.text = text;

        App.getApp().getUserDB().getChatDao().insert(messageTable);

        // The event is posted after both database writes so listeners reloading by sender id see
        // the new row.
        EventBus.getDefault().post(new NewXmppMessageEvent(userid));
        showMessageNotify(conversationTable);
    }

    private void showMessageNotify(Conversation conversation) {
        // Chat notifications are shown only when PackageUtil reports the app is not in the
        // foreground.
        if (!PackageUtil.isForeground(getApplicationContext())) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setAutoCancel(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));//大图标
            builder.setSmallIcon(R.mipmap.ic_launcher);//小图标
            builder.setTicker(getResources().getString(R.string.Xmpp_txt_1));
            builder.setContentTitle(conversation.remotename);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentText(conversation.text);

            // The sender id must be numeric here; "10086" gives id 10086, so each sender has one
            // notification that is replaced on every new message, and a non-numeric id throws
            // NumberFormatException.
            int notifyid = Integer.valueOf(conversation.remoteid);
            Intent intent = new Intent(XmppReceiver.ACTION);
            XmppEvent event = new XmppEvent();
            event.type = XmppEvent.CHAT;
            event.userid = conversation.remoteid;
            event.username = conversation.remotename;
            intent.putExtra("xmppevent", event);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);// 执行Intent
            //发送通知
            NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            manager.notify(notifyid, builder.build());
        }
    }

    private String getCacheFilePath(String name) {
        // Plain concatenation, so any path separator must already end DIR.CHAT.
        return DIR.CHAT + name;
    }


}
