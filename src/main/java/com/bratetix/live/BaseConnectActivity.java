/*
 * Keeps one WebSocket connection to a live-room server and turns its JSON text frames into entity
 * objects, which it passes to protected hook methods that subclasses override. A subclass calls
 * setRoomAddress, then connectToService. When the socket opens, the client sends an "into" frame
 * built from the stored room and user fields. Each incoming frame goes through operateOnMessage,
 * which branches on the "action2" key and, for several actions, splits strings on the ",|"
 * separator. The protected senders build small JSON objects and send them only while the socket is
 * open, and the volatile isManual flag keeps a requested close from being reported as a dropped
 * connection.
 */
package com.bratetix.live;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetix.live.entity.AddAdmin;
import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.BeginPayInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.live.entity.DelAdmin;
import com.bratetix.live.entity.GameWinInfo;
import com.bratetix.live.entity.GetTopAllInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.HBQInfo;
import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.live.entity.LianMaiRequestInfo;
import com.bratetix.live.entity.MicApplyInfo;
import com.bratetix.live.entity.MicStatusInfo;
import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.live.entity.PKEndInfo;
import com.bratetix.live.entity.PKStartInfo;
import com.bratetix.live.entity.PKValueInfo;
import com.bratetix.live.entity.PrivateMsg;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.ShangMaiInfo;
import com.bratetix.live.entity.UAAInfo;
import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.live.entity.WanRefuseInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.live.entity.XiaMaiInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.websocket.client.WebSocketClient;
import com.bratetix.websocket.drafts.Draft_17;
import com.bratetix.websocket.handshake.ServerHandshake;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConnectActivity extends BaseActivity {

    /**
     * connectToService stores the identity fields, and the onOpen callback reads them later to
     * build the "into" frame. mRoomAddress comes only from setRoomAddress and is parsed as the
     * socket URI.
     */
    private String mRoomAddress;
    private String mRoomNumber;
    private String mNick;
    private String mToken;
    private String mUserNumber;
    private String mUserId;

    /**
     * disconnectFromService sets this flag and connectToService clears it just before connecting.
     * While it is set, onOpen closes at once and onClose skips onRoomConnectClosed. It is volatile
     * so that a write is visible to whichever thread runs the client callbacks.
     */
    private volatile boolean isManual = false;//判定是否手动关闭连接

    private static final String TAG = "BaseConnectActivity";
    /**
     * sendGiftResult and announce store this value in the toyue field when the optional trailing
     * part is absent, so a hook can compare against it to tell a missing value from an empty one.
     */
    public static final String EXCEPTION = "exception";

    /**
     * Command names and prefixes compared with server strings. SGG, SFM, END, SYS, SAN and SKK are
     * matched as prefixes in the result handlers, and the userInfoUpdate switch compares HBF, HBQ,
     * UAA and the lower-case names by exact value.
     */
    private static final String HBF = "HBF";
    private static final String HBQ = "HBQ";
    private static final String UAA = "UAA";
    private static final String SGG = "SGG";
    private static final String SFM = "SFM";
    private static final String SAN = "SAN";
    private static final String END = "END";
    private static final String SYS = "SYS";
    private static final String GLBSYS = "GLBSYS";
    private static final String UPU = "UPU";
    private static final String SKK = "SKK";
    private static final String video_start = "video_start";
    private static final String video_stop = "video_stop";
    private static final String lianmai_message = "lianmai_message";
    private static final String lianmai_success = "lianmai_success";
    private static final String lianmai_user = "lianmai_user";
    private static final String setadminadd = "setadminadd";
    private static final String setadmindel = "setadmindel";
    private static final String gettopall = "gettopall";

    /**
     * Holds the current client. It is null until the first connectToService and is replaced on
     * each later call, and every sender checks it for null and isOpen before sending.
     */
    private WebSocketClient mWebSocketClient;

    /**
     * Returns true for the code points that escape turns into text tokens: several symbol and
     * punctuation blocks, the whole surrogate and private-use ranges, variation selectors and
     * everything from 0x10000 up. Because every supplementary code point and every surrogate
     * returns true, any character escape copies unchanged fits in a single char.
     */
    private boolean isEmojiCharacter(int codePoint) {
        return (codePoint >= 0x2600 && codePoint <= 0x27BF) // 杂项符号与符号字体
                || codePoint == 0x303D
                || codePoint == 0x2049
                || codePoint == 0x203C
                || (codePoint >= 0x2000 && codePoint <= 0x200F)
                || (codePoint >= 0x2028 && codePoint <= 0x202F)
                || codePoint == 0x205F
                || (codePoint >= 0x2065 && codePoint <= 0x206F)
                /* 标点符号占用区域 */
                || (codePoint >= 0x2100 && codePoint <= 0x214F)// 字母符号
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)// 杂项工业符号
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF) // 杂项符号与箭头
                || (codePoint >= 0x2900 && codePoint <= 0x297F)// 箭头
                || (codePoint >= 0x3200 && codePoint <= 0x32FF)// 中文符号
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF)// 高低位替代符保留区域
                || (codePoint >= 0xE000 && codePoint <= 0xF8FF)// 私有保留区域
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)// 变异选择器
                || codePoint >= 0x10000; // 补充平面字符
    }

    // 将表情等字符转义为 <{u十六进制码点}>
    public String escape(String src) {
        // Null comes back as null, and an empty string comes back empty because cpCount is zero.
        if (src == null) {
            return null;
        }
        // The loop walks by code point rather than by char, so a surrogate pair is read as one
        // value, and offsetByCodePoints maps the i-th code point to its char index. Example: "a😀"
        // has length 3 but cpCount 2. For i = 1, index is 1 and the code point is 0x1F600, which
        // is written as "<{u1f600}>", so the result is "a<{u1f600}>".
        int cpCount = src.codePointCount(0, src.length());
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < cpCount; i++) {
            int index = src.offsetByCodePoints(0, i);
            int codepoint = src.codePointAt(index);
            if (isEmojiCharacter(codepoint)) {
                // toHexString gives lowercase hex with no leading zeros, and decode reads it back
                // with radix 16.
                String hash = Integer.toHexString(codepoint);
                sb.append("<{u").append(hash).append("}>");
            } else {
                // Only values that isEmojiCharacter rejected reach this line. All of them lie in
                // the Basic Multilingual Plane outside the surrogate range, so the cast keeps the
                // full value.
                sb.append((char) codepoint);
            }
        }
        return sb.toString();
    }

    /**
     * 匹配
     *
     * @param regx
     */
    public List<String> matchString(String string, String regx) {
        // Collects capture group 1 of each match, in order. regx must have at least one capturing
        // group or group(1) throws, and an input with no match gives an empty list, not null.
        List<String> ls = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            ls.add(matcher.group(1));
        }
        return ls;
    }

    /**
     * Reverses escape: each "<{u…}>" token whose content parses as hex and is a valid code point
     * is replaced by that character, and any other token stays as literal text. src must not be
     * null, because the matcher cannot take null.
     */
    public String decode(String src) {
        // The lazy group stops at the first "}>", so two adjacent tokens are matched separately.
        // Example: "hi<{u1f600}><{u2600}>" yields ["1f600", "2600"].
        List<String> array = matchString(src, "\\<\\{u(.+?)\\}\\>");
        for (String str : array) {
            String findStr = "<{u" + str + "}>";

            int codepoint;
            try {
                // Example: "1f600" parses to 128512. "zz" throws and is skipped, and a value above
                // 0x10FFFF parses but fails the next check and is skipped too.
                codepoint = Integer.parseInt(new String(str), 16);
            } catch (NumberFormatException e) {
                continue;
            }
            if (!Character.isValidCodePoint(codepoint)) {
                continue;
            }
            String replaceStr = (new StringBuilder())
                    .append(Character.toChars(codepoint))
                    .toString();
            // replace swaps every occurrence at once, so when a token appears twice, its second
            // list entry finds nothing left to replace. For a supplementary code point, toChars
            // returns two chars.
            src = src.replace(findStr, replaceStr);
        }
        return src;
    }

    /**
     * Must be called before connectToService, which parses this value as the socket URI.
     */
    public void setRoomAddress(String address) {
        this.mRoomAddress = address;
    }

    /**
     * Stores the identity fields, builds a new client for mRoomAddress with Draft_17 and starts
     * connecting. The result is reported only through the callbacks defined inside.
     */
    public void connectToService(String roomnumber, String nick, String token, String usernumber, String userid) {
        mRoomNumber = roomnumber;
        mNick = nick;
        mToken = token;
        mUserNumber = usernumber;
        mUserId = userid;
        try {
            Log.d(TAG, mRoomAddress);
            // If the address is not a valid URI, the URISyntaxException is only logged. No client
            // is created and mWebSocketClient keeps its previous value.
            URI uri = new URI(mRoomAddress);
            mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
                // First honours a disconnect that arrived during the handshake, then calls
                // onSocketOpen and joins the room by sending "into" with the stored fields.
                // botinfo and chatuserinfo are sent as empty strings.
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // isManual is set here only if disconnectFromService ran before the handshake
                    // finished. Closing now keeps the room from being joined, and onClose stays
                    // silent because the flag is still set.
                    if (isManual) {
                        close();
                        return;
                    }
                    onSocketOpen();
                    Log.d(TAG, "onOpen");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action2", "into");
                        jsonObject.put("roomnumber", mRoomNumber);
                        jsonObject.put("nickname", mNick);
                        jsonObject.put("token", mToken);
                        jsonObject.put("usernumber", mUserNumber);
                        jsonObject.put("userid", mUserId);
                        jsonObject.put("botinfo", "");
                        jsonObject.put("chatuserinfo", "");
                        mWebSocketClient.send(jsonObject.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }

                // Every text frame goes to operateOnMessage, including server pings, which are
                // answered there.
                @Override
                public void onMessage(String message) {
                    operateOnMessage(message);
                }

                // Calls onRoomConnectClosed only when the close was not requested through
                // disconnectFromService. The code, reason and remote flag are only logged.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "onClose--->" + code + "|" + remote + "|" + reason);
                    if (!isManual) {
                        onRoomConnectClosed();
                    }
                }

                // Errors are only logged and do not reach any hook.
                @Override
                public void onError(Exception ex) {
                    Log.d(TAG, "onError");
                }
            };
            // Cleared before connect so that a disconnectFromService from an earlier session does
            // not make the new onOpen close at once.
            isManual = false;
            mWebSocketClient.connect();

        } catch (URISyntaxException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public void disconnectFromService() {
        // Set before close so that onClose, whenever it runs, sees a requested close and skips
        // onRoomConnectClosed.
        isManual = true;
        // A client that is still connecting is closed as well. The flag still stays set until
        // the next connectToService.
        if (mWebSocketClient != null) {
            try {
                // Any exception from close is logged and swallowed, so callers such as onDestroy
                // keep running.
                mWebSocketClient.close();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Closes the room connection before the base activity tears down. isManual is already set by
     * then, so this close is not reported through onRoomConnectClosed.
     */
    @Override
    protected void onDestroy() {
        disconnectFromService();

        super.onDestroy();
    }

    protected boolean isConnectedToRoom() {
        // False before the first connectToService and after the current client has closed. It
        // reflects only the client most recently created.
        return mWebSocketClient != null ? mWebSocketClient.isOpen() : false;
    }

    /**
     * Parses each frame twice: Gson reads it into CostumFlyMsgExtra for the extra fields, and
     * org.json reads it for routing on "action2". optString turns a missing key into an empty
     * string, never null, so the handlers can call methods on their arguments. Unknown action2
     * values and someoneSitdown are ignored.
     */
    private void operateOnMessage(String message) {

        Log.d(TAG, "onMessage--->" + message);

        // Gson errors are swallowed and leave extra null, and handlers that receive it pass null
        // on to their hooks.
        CostumFlyMsgExtra extra = null;
        try {
            Gson gson = new Gson();
            extra = gson.fromJson(message, CostumFlyMsgExtra.class);
        } catch (Exception e) {
        }
        try {
            // A frame that is not a JSON object throws JSONException here. The exception is logged
            // at the end, and no handler runs.
            JSONObject jsonObject = new JSONObject(message);
            if (extra != null) {
                // These four keys start with a digit and are copied by hand after the Gson pass,
                // as strings that are empty when absent.
                extra.setNl(jsonObject.optString("9l"));
                extra.setNt(jsonObject.optString("9t"));
                extra.setNb(jsonObject.optString("9b"));
                extra.setNr(jsonObject.optString("9r"));
            }
            // Only one branch runs per frame. Comparisons are case-sensitive, and a missing
            // action2 gives the empty string, which matches no branch.
            String action2 = jsonObject.optString("action2");
            if ("infoAlert".equals(action2)) {//警告信息
                infoAlert(jsonObject.optString("msg"));
            } else if ("userInfoUpdate".equals(action2)) {//用户信息更新
                // userInfoUpdate and alluserInfoUpdate share one handler but take the payload from
                // different keys, "data" and "msg".
                userInfoUpdate(jsonObject.optString("action"), jsonObject.optString("data"), extra);
            } else if ("alluserInfoUpdate".equals(action2)) {//用户信息更新
                userInfoUpdate(jsonObject.optString("action"), jsonObject.optString("msg"), extra);
            } else if ("sendGiftResult".equals(action2)) {
                sendGiftResult(jsonObject.optString("r"), jsonObject.optString("uimg"), jsonObject.optString("uimgh"), jsonObject.optString("attach"), extra);
            } else if ("welcome".equals(action2)) {//欢迎
                welcome(jsonObject.optString("nickname"), jsonObject.optString("data"), jsonObject.optString("totalpeople"), jsonObject.optString("guibin_num"), jsonObject.optString("uimg"), jsonObject.optString("uimgh"));
            } else if ("sendGiftFail".equals(action2)) {
                // The msg value becomes the flag that sendGiftFail checks, so only a msg of
                // exactly "1" produces an alert.
                sendGiftFail(jsonObject.optString("msg"));
            } else if ("kickOut".equals(action2)) {
                onKickOut(jsonObject.optString("code"), jsonObject.optString("msg"));
            } else if ("getPrivateMessage".equals(action2)) {
                getPrivateMessage(jsonObject.optString("chatuserinfo"), jsonObject.optString("msg"), jsonObject.optString("font"));
            } else if ("sendKickbackFail".equals(action2)) {
                sendKickbackFail(jsonObject.optString("r"));
            } else if ("blockIP".equals(action2)) {
                blockIP();
            } else if ("switchChat".equals(action2)) {
                switchChat();
            } else if ("bye".equals(action2)) {//退出
                bye(jsonObject.optString("userid"), jsonObject.optString("usernumber"), jsonObject.optString("totalpeople"), jsonObject.optString("guibin_num"));
            } else if ("someoneSitdown".equals(action2)) {
                //不处理
            } else if ("getMessage".equals(action2)) {
                getMessage(jsonObject.optString("chatuserinfo"), jsonObject.optString("to"), jsonObject.optString("msg"), jsonObject.optString("font"), jsonObject.optString("uimg"), jsonObject.optString("uimgh"));
            } else if ("kickbackResult".equals(action2)) {
                kickbackResult(jsonObject.optString("r"), jsonObject.optString("uimg"), jsonObject.optString("uimgh"));
            } else if ("giftAnnounce".equals(action2)) {
                giftAnnounce(jsonObject.optString("msg"));
            } else if ("announce".equals(action2)) {
                announce(jsonObject.optString("msg"), extra);
            } else if ("beginPayMode".equals(action2)) {
                onBeginPayMode(jsonObject.optString("money"));
            } else if ("endPayMode".equals(action2)) {
                onEndPayMode();
            } else if ("ping".equals(action2)) {
                //不回调
                pingReturn();
            } else if ("wan_toshow".equals(action2)) {
                // The frame's userid value is passed both as the id and as the userid of the
                // resulting WanApplyInfo.
                getWanApply(jsonObject.optString("userid"), jsonObject.optString("title"),
                        jsonObject.optString("introduce"), jsonObject.optString("money"),
                        jsonObject.optString("nickname"), jsonObject.optString("userid"), jsonObject.optString("avatar"));
            } else if ("wan_jujue".equals(action2)) {
                getWanRefuse(jsonObject.optString("msg"), jsonObject.optString("title"), jsonObject.optString("money"));
            } else if ("gamewintip".equals(action2)) {
                gameWinTip(jsonObject.optString("userid"), jsonObject.optString("img"), jsonObject.optString("price"));
            } else if ("pk_fromzhubo".equals(action2)) {
                getPKApply(jsonObject.optString("faqiren"), jsonObject.optString("jieshouren"), jsonObject.optString("time"), jsonObject.optString("faqiren_nickname"), jsonObject.optString("jieshouren_nickname"));
            } else if ("pk_start".equals(action2)) {
                getPKStart(jsonObject.optString("faqiren"), jsonObject.optString("jieshouren"), jsonObject.optString("time"), jsonObject.optString("faqiren_nickname"), jsonObject.optString("jieshouren_nickname"));
            } else if ("pk_start_pc".equals(action2)) {
                getPKStartPC(jsonObject.optString("faqiren"), jsonObject.optString("jieshouren"), jsonObject.optString("time"), jsonObject.optString("faqiren_nickname"), jsonObject.optString("jieshouren_nickname"), jsonObject.optString("faqiren_video"), jsonObject.optString("jieshouren_video"));
            } else if ("pk_end".equals(action2)) {
                // pk_end and pk_end_pc reach the same handler, as do pk_value and pk_value_pc, so
                // hooks cannot tell them apart. Only the start messages set isPC.
                getPKEnd(jsonObject.optString("faqiren"), jsonObject.optString("jieshouren"), jsonObject.optString("win_usernumber"));
            } else if ("pk_end_pc".equals(action2)) {
                getPKEnd(jsonObject.optString("faqiren"), jsonObject.optString("jieshouren"), jsonObject.optString("win_usernumber"));
            } else if ("pk_value".equals(action2)) {
                getPKValue(jsonObject.optString("faqiren_value"), jsonObject.optString("jieshouren_value"));
            } else if ("pk_value_pc".equals(action2)) {
                getPKValue(jsonObject.optString("faqiren_value"), jsonObject.optString("jieshouren_value"));
            } else if ("microom_on_apply".equals(action2)) {
                onMicApply(jsonObject.optString("from_usernumber"), jsonObject.optString("from_nickname"),
                        jsonObject.optString("from_userid"));
            } else if ("microom_status".equals(action2)) {
                // info is expected to hold a JSON array of users, which onMicStatusChange parses.
                onMicStatusChange(jsonObject.optString("info"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Parses result with Gson into WelcomInfo, adds the avatar fields and calls
     * onSomeOneConnected, then reports the counts. If result is empty, Gson returns null and
     * setImg throws; that failure, like any parse error, is logged and skips only the connected
     * hook. The count hooks still run for non-empty values.
     */
    private void welcome(String name, String result, String online, String guibin, String img, String imgh) {

        Log.d(TAG, "welcome:6-->name-->" + name);
        Log.d(TAG, "welcome:6-->result-->" + result);
        Log.d(TAG, "welcome:6-->online-->" + online);
        Log.d(TAG, "welcome:6-->guibin-->" + guibin);
        Log.d(TAG, "welcome:6-->img-->" + img);
        Log.d(TAG, "welcome:6-->imgh-->" + imgh);

        try {
            WelcomInfo welcomInfo;
            Gson gson = new Gson();
            Type type = new TypeToken<WelcomInfo>() {
            }.getType();
            welcomInfo = gson.fromJson(result, type);
            welcomInfo.setImg(img);
            welcomInfo.setImgh(imgh);
            onSomeOneConnected(welcomInfo);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        if (!TextUtils.isEmpty(online)) {
            onViewerCountChanged(online);
        }

        if (!TextUtils.isEmpty(guibin)) {
            onGuiBinCountChanged(guibin);
        }

    }

    /**
     * Builds ByeInfo straight from the ids without parsing, so onSomeOneDisConnected runs for
     * every bye frame, even when the ids are empty. The counts follow the same non-empty rule as
     * in welcome.
     */
    private void bye(String userid, String usernumber, String online, String guibin) {

        Log.d(TAG, "bye:4-->userid-->" + userid);
        Log.d(TAG, "bye:4-->usernumber-->" + usernumber);
        Log.d(TAG, "bye:4-->online-->" + online);
        Log.d(TAG, "bye:4-->guibin-->" + guibin);

        ByeInfo byeInfo = new ByeInfo();
        byeInfo.setUserid(userid);
        byeInfo.setUsernumber(usernumber);
        onSomeOneDisConnected(byeInfo);
        if (!TextUtils.isEmpty(online)) {
            onViewerCountChanged(online);
        }
        if (!TextUtils.isEmpty(guibin)) {
            onGuiBinCountChanged(guibin);
        }

    }

    /**
     * Shows the localized failure string through infoAlert only when r is exactly "1"; any other
     * value is only logged.
     */
    private void sendGiftFail(String r) {
        Log.d(TAG, "sendGiftFail:1-->r-->" + r);
        if (r.equals("1")) {
            infoAlert(getResources().getString(R.string.BASECONNECT_INFO_FAILURE));
        }
    }

    /**
     * Switches on the command string, and each case parses info in its own layout. Malformed input
     * ends a case early with no hook call instead of throwing, and an unknown command, including
     * the empty string from a missing key, has no effect.
     */
    private void userInfoUpdate(String cmd, String info, CostumFlyMsgExtra extra) {

        Log.d(TAG, "userInfoUpdate:2-->cmd-->" + cmd);
        Log.d(TAG, "userInfoUpdate:2-->info-->" + info);

        switch (cmd) {
            case UAA:
                // Expects "id-nickname". A nickname that contains a dash splits into more than two
                // parts, so the update is dropped.
                String[] uaas = info.split("-");
                if (uaas != null && uaas.length == 2) {
                    UAAInfo cutoff = new UAAInfo();
                    cutoff.setUserid(uaas[0]);
                    cutoff.setNickname(uaas[1]);
                    onCutOff(cutoff);
                }
                break;
            case video_start:
                onVideoRestart();
                break;
            case video_stop:
                onVideoPause();
                break;
            case HBF:
                try {
                    // The HBF payload is "time,|json". Example: "1200,|{...}" gives index 4, time
                    // "1200" and JSON starting at index 6. Without the separator the case ends
                    // with no hook.
                    int index = info.indexOf(",|");
                    if (index < 0) {
                        break;
                    }
                    String time = info.substring(0, index);
                    String jsoninfo = info.substring(index + 2, info.length());
                    JSONObject hbfs = new JSONObject(jsoninfo);
                    int code = hbfs.optInt("code");
                    // Any code other than 200, including a missing code that optInt reads as 0,
                    // ends the case with no hook.
                    if (code == 200) {
                        String ann = hbfs.optString("ann");
                        String fromyue = hbfs.optString("balance");
                        String uuid = hbfs.optString("uuid");
                        String isbroadcast = hbfs.optString("isbroadcast");
                        String roomnumber = hbfs.optString("roomnumber");
                        // ann is split on ",|" again and needs at least four parts. Part 0 is the
                        // sender name, part 2 the sender id and part 3 the word, and part 1 is not
                        // read.
                        String[] anns = ann.split(",\\|");
                        if (anns.length < 4) {
                            break;
                        }
                        HBFInfo hbfInfo = new HBFInfo();
                        hbfInfo.setTime(time);
                        hbfInfo.setFromname(anns[0]);
                        hbfInfo.setFromid(anns[2]);
                        hbfInfo.setWord(anns[3]);
                        hbfInfo.setUuid(uuid);
                        hbfInfo.setFromyue(fromyue);
                        hbfInfo.setRoomnumber(roomnumber);
                        hbfInfo.setExtra(extra);
                        // Only an isbroadcast of exactly "0" calls onGetRedPack. Any other value,
                        // including the empty string for a missing key, goes to
                        // onGetServiceRedPack with service set to true.
                        if (isbroadcast.equals("0")) {//普通红包
                            hbfInfo.setService(false);
                            onGetRedPack(hbfInfo);
                        } else {
                            hbfInfo.setService(true);
                            onGetServiceRedPack(hbfInfo);
                        }
                    }
                } catch (JSONException e) {

                    Log.e(TAG, e.toString(), e);
                }
                break;
            case HBQ:
                // Parts are stored as username (0), get (1) and userid (2), and fewer than three
                // parts drops the update. String.split drops trailing empty parts, so a payload
                // that ends with an empty id also counts as too short.
                String[] hbqs = info.split(",\\|");
                if (hbqs.length < 3) {
                    break;
                }
                HBQInfo hbqInfo = new HBQInfo();
                hbqInfo.setUsername(hbqs[0]);
                hbqInfo.setUserid(hbqs[2]);
                hbqInfo.setGet(hbqs[1]);
                onTakeRedPackResult(hbqInfo);
                break;
            case lianmai_message:
                // Same ",|" layout, in the order userid, usernumber, nickname, and it also needs
                // at least three parts.
                String[] lianmai = info.split(",\\|");
                if (lianmai.length < 3) {
                    break;
                }
                LianMaiRequestInfo lianmairequest = new LianMaiRequestInfo();
                lianmairequest.setUserid(lianmai[0]);
                lianmairequest.setUsernumber(lianmai[1]);
                lianmairequest.setNickname(lianmai[2]);
                onLianMaiRequest(lianmairequest);
                break;
            case lianmai_success:
                onAgreeLianMaiSuccess();
                break;
            case lianmai_user:
                // Three outcomes. Empty info reports a XiaMaiInfo with its default index. An empty
                // first part reports XiaMaiInfo with the index from part 2. Otherwise, with at
                // least two parts, it reports a ShangMaiInfo with user number and video URL.
                // Example: ",|,|2" splits to ["", "", "2"] and reports index 2.
                if (TextUtils.isEmpty(info)) {
                    XiaMaiInfo xiaMaiInfo = new XiaMaiInfo();
                    onSomeOneXiaMai(xiaMaiInfo);
                } else {
                    String[] lianmaiuser = info.split(",\\|");
                    if (TextUtils.isEmpty(lianmaiuser[0])) {
                        XiaMaiInfo xiaMaiInfo = new XiaMaiInfo();
                        try {
                            // A missing part 2 or a non-numeric index throws inside the try, and
                            // the break then ends the case without calling onSomeOneXiaMai.
                            xiaMaiInfo.setIndex(Integer.valueOf(lianmaiuser[2]));
                        } catch (Exception e) {
                            break;
                        }
                        onSomeOneXiaMai(xiaMaiInfo);
                    } else if (lianmaiuser.length > 1) {
                        ShangMaiInfo shangMaiInfo = new ShangMaiInfo();
                        shangMaiInfo.setUsernumber(lianmaiuser[0]);
                        shangMaiInfo.setVideourl(lianmaiuser[1]);
                        try {
                            // Here a missing or non-numeric index is ignored and onSomeOneShangMai
                            // still runs with the index unset. A single non-empty part matches
                            // neither branch and is dropped.
                            shangMaiInfo.setIndex(Integer.valueOf(lianmaiuser[2]));
                        } catch (Exception e) {

                        }

                        onSomeOneShangMai(shangMaiInfo);
                    }

                }
                break;
            // The two admin commands and gettopall pass info through unparsed. GetTopAllInfo keeps
            // it as a raw JSON string for the hook to read.
            case setadminadd:
                AddAdmin addAdmin = new AddAdmin();
                addAdmin.setUserid(info);
                onAddAdmin(addAdmin);
                break;
            case setadmindel:
                DelAdmin delAdmin = new DelAdmin();
                delAdmin.setUserid(info);
                onDelAdmin(delAdmin);
                break;
            case gettopall:
                GetTopAllInfo getTopAll = new GetTopAllInfo();
                getTopAll.setJson(info);
                onGetTopAll(getTopAll);
                break;
        }
    }

    /**
     * Only logs, so gift announcements reach no hook.
     */
    private void giftAnnounce(String r) {
        Log.d(TAG, "giftAnnounce:1-->r-->" + r);
    }

    /**
     * Routes the result string by prefix, checked in the order SGG, SFM, END, SYS, where indexOf
     * == 0 acts as startsWith. A string with none of these prefixes is only logged.
     */
    private void sendGiftResult(String r, String img, String imgh, String attach, CostumFlyMsgExtra extra) {

        Log.d(TAG, "sendGiftResult:4-->r-->" + r);
        Log.d(TAG, "sendGiftResult:4-->img-->" + img);
        Log.d(TAG, "sendGiftResult:4-->imgh-->" + imgh);
        Log.d(TAG, "sendGiftResult:4-->attach-->" + attach);
        Log.d(TAG, "sendGiftResult:5-->extra-->" + extra);

        if (r.indexOf(SGG) == 0) {
            String[] s = r.split(",\\|");
            // An SGG string needs at least 15 ",|" parts, and parts 15 and 16 are optional. Parts
            // 10 to 12 are not read.
            if (s.length < 15) {
                return;
            }
            SGGInfo getGift = new SGGInfo();
            getGift.setGiftimg(s[1]);
            getGift.setGiftcount(s[2]);
            // Parts 3 and 5 hold an id followed by "-" and more. Only the id is kept from part 3,
            // while part 5 also gives the sender level when it has a second piece.
            getGift.setToid(s[3].split("-")[0]);
            getGift.setToname(s[4]);
            String[] fromida = s[5].split("-");
            getGift.setFromid(fromida[0]);
            if (fromida.length > 1) {
                getGift.setFromlevel(fromida[1]);
            }
            getGift.setFromname(s[6]);
            try {
                // Part 7 holds two values split on a single "|". If the second value is missing,
                // rewards[1] throws after the multiple is set, so the money stays unset.
                String[] rewards = s[7].split("\\|");
                getGift.setReward_multiple(rewards[0]);
                getGift.setReward_money(rewards[1]);
            } catch (Exception e) {

            }
            getGift.setGiftid(s[8]);
            getGift.setGiftflash(s[9]);
            getGift.setFromyue(s[13]);
            getGift.setTopoint(s[14]);

            // A missing part 15 leaves toyueadd unset, while a missing part 16 sets toyue to
            // EXCEPTION.
            try {
                getGift.setToyueadd(s[15]);
            } catch (Exception e) {

            }

            try {
                getGift.setToyue(s[16]);
            } catch (Exception e) {
                getGift.setToyue(EXCEPTION);
            }

            getGift.setImg(img);
            getGift.setImgh(imgh);
            // An attach value of "1" is stored as empty, and any other value is stored as
            // received.
            getGift.setAttach("1".equals(attach) ? "" : attach);
            // The time is stamped on the client with DateUtil; it is not read from the frame.
            getGift.setTime(DateUtil.getCurrentMS());
            onGetGift(getGift);
        } else if (r.indexOf(SFM) == 0) {
            String[] s = r.split(",\\|");
            if (s.length < 7) {
                return;
            }
            SFMInfo sfmInfo = new SFMInfo();
            // Part 0 is "SFM" followed by the room number, and replace removes every "SFM" in it.
            // Part 1 is decoded from escape tokens, part 2 is not read, and a missing part 7 sets
            // toyue to EXCEPTION.
            sfmInfo.setRoomnumber(s[0].replace("SFM", ""));
            sfmInfo.setMsg(decode(s[1]));
            sfmInfo.setFromid(s[3]);
            sfmInfo.setFromname(s[4]);
            sfmInfo.setFromyue(s[5]);
            sfmInfo.setTopoint(s[6]);
            try {
                sfmInfo.setToyue(s[7]);
            } catch (Exception e) {

                sfmInfo.setToyue(EXCEPTION);
            }
            sfmInfo.setExtra(extra);
            onGetFlyMsg(sfmInfo);
        } else if (r.indexOf(END) == 0) {
            //强制关闭
            onForceClose();
        } else if (r.indexOf(SYS) == 0) {
            // A SYS string needs at least two parts and only part 1 is kept, so text after a
            // further ",|" does not reach onGetSysMsg.
            String[] s = r.split(",\\|");
            if (s.length < 2) {
                return;
            }
            SYSInfo SYSInfo1 = new SYSInfo();
            SYSInfo1.setMsg(s[1]);
            onGetSysMsg(SYSInfo1);
        }
    }

    /**
     * Handles only SAN-prefixed strings, with the same length rules as SFM. Here the name is part
     * 2 and the id part 3, and part 4 is not read.
     */
    private void announce(String r, CostumFlyMsgExtra extra) {
        Log.d(TAG, "announce:2-->r-->" + r);
        Log.d(TAG, "announce:2-->extra-->" + extra);
        if (r.indexOf(SAN) == 0) {
            String[] s = r.split(",\\|");
            if (s.length < 7) {
                return;
            }
            SANInfo sanInfo = new SANInfo();
            sanInfo.setRoomnumber(s[0].replace("SAN", ""));
            sanInfo.setMsg(decode(s[1]));
            sanInfo.setFromname(s[2]);
            sanInfo.setFromid(s[3]);
            sanInfo.setFromyue(s[5]);
            sanInfo.setTopoint(s[6]);
            try {
                sanInfo.setToyue(s[7]);
            } catch (Exception e) {

                sanInfo.setToyue(EXCEPTION);
            }

            sanInfo.setExtra(extra);
            onGetServiceMsg(sanInfo);
        }
    }


    /**
     * Wraps the text in AlertInfo for onGetAlertMsg. sendGiftFail also uses it for the local
     * failure string.
     */
    private void infoAlert(String alertContent) {

        Log.d(TAG, "infoAlert:1-->alertContent-->" + alertContent);

        AlertInfo sysInfo = new AlertInfo();
        sysInfo.setMsg(alertContent);
        onGetAlertMsg(sysInfo);
    }

    /**
     * Private overload that takes the raw money string. The call below resolves to the protected
     * BeginPayInfo overload by parameter type, and that is the one subclasses override.
     */
    private void onBeginPayMode(String price) {
        Log.d(TAG, "onBeginPayMode:1-->price-->" + price);
        BeginPayInfo info = new BeginPayInfo();
        info.setPrice(price);
        onBeginPayMode(info);
    }

    /**
     * Only SKK-prefixed strings with at least four parts are reported. substring(3) strips the
     * three-letter prefix and leaves the room number.
     */
    private void kickbackResult(String cmd, String img, String imgh) {

        Log.d(TAG, "kickbackResult:3-->cmd-->" + cmd);
        Log.d(TAG, "kickbackResult:3-->img-->" + img);
        Log.d(TAG, "kickbackResult:3-->imgh-->" + imgh);

        if (cmd.indexOf(SKK) == 0) {
            String[] arr = cmd.split(",\\|");
            if (arr.length < 4) {
                return;
            }
            SKKInfo skkInfo = new SKKInfo();
            skkInfo.setRoomnumber(arr[0].substring(3));
            skkInfo.setUserid(arr[1]);
            skkInfo.setName(arr[2]);
            skkInfo.setLevel(arr[3]);
            skkInfo.setImg(img);
            skkInfo.setImgh(imgh);
            onSomeOneDianZan(skkInfo);
        }
    }

    /**
     * The failure content is only logged, and onDianZanFailure gets no details.
     */
    private void sendKickbackFail(String cmd) {
        Log.d(TAG, "sendKickbackFail:1-->cmd-->" + cmd);
        onDianZanFailure();
    }

    /**
     * from must be "id-name-level" with at least three dash parts, or the message is dropped. A
     * name with a dash in it is cut at the dash, and the next piece is taken as the level; fontObj
     * is only logged.
     */
    private void getMessage(String from, String to, String content, Object fontObj, String img, String imgh) {

        Log.d(TAG, "getMessage:6-->from-->" + from);
        Log.d(TAG, "getMessage:6-->to-->" + to);
        Log.d(TAG, "getMessage:6-->content-->" + content);
        Log.d(TAG, "getMessage:6-->fontObj-->" + fontObj);
        Log.d(TAG, "getMessage:6-->img-->" + img);
        Log.d(TAG, "getMessage:6-->imgh-->" + imgh);


        String[] fromArr = from.split("-");
        if (fromArr.length < 3) {
            return;
        }
        PublicMsg publicMsg = new PublicMsg();
        // to is "ALL" for public messages. Otherwise the text after the first dash is used, and a
        // value with no dash, where index 1 throws, falls back to the whole string.
        if ("ALL".equals(to)) {
            publicMsg.setToname(to);
        } else {
            try {
                publicMsg.setToname(to.split("-")[1]);
            } catch (Exception e) {
                publicMsg.setToname(to);
            }
        }
        publicMsg.setContent(decode(content));
        publicMsg.setFromid(fromArr[0]);
        publicMsg.setFromname(fromArr[1]);
        publicMsg.setFromlevel(fromArr[2]);
        publicMsg.setImg(img);
        publicMsg.setImgh(imgh);
        onGetPublicMessage(publicMsg);
    }


    /**
     * The whole chatuserinfo string is stored as the sender id without splitting, content is
     * decoded from escape tokens and the font is only logged.
     */
    private void getPrivateMessage(String from, String content, Object fontObj) {
        Log.d(TAG, "getPrivateMessage:3->from-->" + from);
        Log.d(TAG, "getPrivateMessage:3->content-->" + content);
        Log.d(TAG, "getPrivateMessage:3->fontObj-->" + fontObj);
        PrivateMsg privateMsg = new PrivateMsg();
        privateMsg.setFromid(from);
        privateMsg.setContent(decode(content));
        onGetPrivateMessage(privateMsg);
    }

    /**
     * Maps the two known codes to tags 1 and 2, and every other code, including empty, to tag 0.
     * It then calls the protected overload with the KickOutInfo.
     */
    private void onKickOut(String code, String msg) {

        Log.d(TAG, "kickOut:2->code-->" + code);
        Log.d(TAG, "kickOut:2->msg-->" + msg);

        KickOutInfo info = new KickOutInfo();
        info.setCode(code);
        info.setMsg(msg);

        if ("no_guizu".equals(code)) {
            info.setTag(1);
        } else if ("sfm_user_no_money".equals(code)) {
            info.setTag(2);
        } else {
            info.setTag(0);
        }
        onKickOut(info);
    }

    /**
     * Only logs, and no hook is called.
     */
    private void blockIP() {
        Log.d(TAG, "blockIP:0->");
    }

    /**
     * Calls onSwitchChat with no data. It is a different method from the protected
     * switchChat(String, String) overload, which sends a frame.
     */
    private void switchChat() {
        Log.d(TAG, "switchChat:0->");
        onSwitchChat();
    }

    private void getWanApply(String id, String title, String intr, String money,
                             String nick, String userid, String avatar) {
        WanApplyInfo info = new WanApplyInfo();
        info.setId(id);
        info.setTitle(title);
        info.setIntroduce(intr);
        info.setMoney(money);
        info.setNickname(nick);
        info.setUserid(userid);
        info.setAvatar(avatar);
        onGetWanApply(info);
    }

    private void getWanRefuse(String msg, String title, String money) {
        WanRefuseInfo info = new WanRefuseInfo();
        info.setMsg(msg);
        info.setTitle(title);
        info.setMoney(money);
        onGetWanRefuse(info);
    }

    /**
     * The frame's userid value arrives here as id and is stored as the gift id.
     */
    private void gameWinTip(String id, String img, String price) {
        GameWinInfo info = new GameWinInfo();
        info.setGiftid(id);
        info.setGiftimg(img);
        info.setGiftprice(price);
        onGameWin(info);
    }

    /**
     * PK entities are filled through public fields, not setters, and getPKApply and getPKStart
     * fill the same five fields.
     */
    private void getPKApply(String from, String to, String time, String fromname, String toname) {
        PKApplyInfo info = new PKApplyInfo();
        info.from = from;
        info.to = to;
        info.time = time;
        info.from_nickname = fromname;
        info.to_nickname = toname;
        onGetPKApply(info);
    }

    private void getPKStart(String from, String to, String time, String fromname, String toname) {
        PKStartInfo info = new PKStartInfo();
        info.from = from;
        info.to = to;
        info.time = time;
        info.from_nickname = fromname;
        info.to_nickname = toname;
        info.isPC = false;
        onGetPKStart(info);
    }

    /**
     * The PC variant also fills both video fields and sets isPC to true, which is how a hook tells
     * the two start messages apart.
     */
    private void getPKStartPC(String from, String to, String time, String fromname, String toname, String fromvideo, String tovideo) {
        PKStartInfo info = new PKStartInfo();
        info.from = from;
        info.to = to;
        info.time = time;
        info.from_nickname = fromname;
        info.to_nickname = toname;
        info.from_video = fromvideo;
        info.to_video = tovideo;
        info.isPC = true;
        onGetPKStart(info);
    }

    private void getPKEnd(String from, String to, String winner) {
        PKEndInfo info = new PKEndInfo();
        info.from = from;
        info.to = to;
        info.winner = winner;
        onGetPKEnd(info);
    }


    private void getPKValue(String from, String to) {
        PKValueInfo info = new PKValueInfo();
        info.from = from;
        info.to = to;
        onGetPKValue(info);
    }

    /**
     * 接收到麦的申请的通知
     *
     * @param from_number
     * @param from_name
     * @param from_userid
     */
    private void onMicApply(String from_number, String from_name, String from_userid) {
        // Copies the three sender fields into MicApplyInfo and calls the protected overload, which
        // is chosen by its MicApplyInfo parameter.
        MicApplyInfo info = new MicApplyInfo();
        info.usernumber = from_number;
        info.username = from_name;
        info.from_userid = from_userid;
        onMicApply(info);
    }


    /**
     * 当有人要下麦等变化时收到通知
     *
     * @param json
     */
    private void onMicStatusChange(String json) {
        // Gson reads json as an array of users. Any parse failure is swallowed and no hook runs,
        // while an empty string makes Gson return null, so the hook runs with users set to null.
        MicStatusInfo info = new MicStatusInfo();
        try {
            Gson gson = new Gson();
            TypeToken<ArrayList<MicStatusInfo.User>> ty = new TypeToken<ArrayList<MicStatusInfo.User>>() {
            };
            Type type = ty.getType();
            ArrayList<MicStatusInfo.User> users = gson.fromJson(json, type);
            info.users = users;
            onMicStatusChange(info);
        } catch (Exception e) {
        }

    }

    /**
     * The hooks below do nothing by default, and subclasses override the ones they need. This one
     * runs only for closes not started through disconnectFromService.
     */
    protected void onRoomConnectClosed() {

    }

    protected void onSomeOneDianZan(SKKInfo skkInfo) {

    }

    protected void onDianZanFailure() {

    }

    protected void onGameWin(GameWinInfo info) {

    }

    protected void onSwitchChat() {

    }

    protected void onSomeOneConnected(WelcomInfo welcomInfo) {

    }

    protected void onSomeOneDisConnected(ByeInfo byeInfo) {

    }

    /**
     * Viewer and guibin counts arrive as the raw strings from the frame, and only when they are
     * non-empty.
     */
    protected void onViewerCountChanged(String count) {

    }

    protected void onGuiBinCountChanged(String count) {

    }

    /**
     * Called before the "into" frame is sent, so an override cannot rely on the room having been
     * joined yet.
     */
    protected void onSocketOpen() {

    }


    /**
     * Receives the id and nickname from a UAA command that split into exactly two parts.
     */
    protected void onCutOff(UAAInfo id) {

    }

    protected void onVideoRestart() {

    }


    protected void onVideoPause() {

    }


    protected void onMicApply(MicApplyInfo info) {

    }


    protected void onMicStatusChange(MicStatusInfo info) {

    }


    protected void onGetPKApply(PKApplyInfo info) {

    }


    protected void onGetPKStart(PKStartInfo info) {

    }


    protected void onGetPKEnd(PKEndInfo info) {

    }


    protected void onGetPKValue(PKValueInfo info) {

    }

    protected void onGetRedPack(HBFInfo hbfInfo) {

    }

    protected void onGetServiceRedPack(HBFInfo hbfInfo) {

    }

    protected void onTakeRedPackResult(HBQInfo hbqInfo) {

    }

    protected void onGetGift(SGGInfo giftinfo) {


    }

    protected void onGetSysMsg(SYSInfo SYSInfo) {


    }

    protected void onGetAlertMsg(AlertInfo alertInfo) {


    }

    /**
     * Triggered by an END-prefixed result string; rootCloseRoom sends the same END text.
     */
    protected void onForceClose() {


    }

    protected void onGetFlyMsg(SFMInfo sfmInfo) {


    }


    protected void onGetServiceMsg(SANInfo sanInfo) {


    }

    protected void onGetPublicMessage(PublicMsg publicMsg) {

    }

    protected void onGetPrivateMessage(PrivateMsg privateMsg) {

    }

    protected void onLianMaiRequest(LianMaiRequestInfo info) {

    }


    protected void onSomeOneShangMai(ShangMaiInfo info) {

    }

    protected void onSomeOneXiaMai(XiaMaiInfo info) {

    }

    protected void onAgreeLianMaiSuccess() {

    }

    protected void onAddAdmin(AddAdmin admin) {


    }

    protected void onDelAdmin(DelAdmin admin) {


    }

    protected void onGetTopAll(GetTopAllInfo topall) {


    }

    protected void onGetWanApply(WanApplyInfo wanifo) {


    }

    protected void onGetWanRefuse(WanRefuseInfo wanifo) {


    }

    /**
     * tag is 1 or 2 for the two recognised codes and 0 otherwise, and code and msg hold the raw
     * values.
     */
    protected void onKickOut(KickOutInfo kickOutInfo) {


    }

    protected void onBeginPayMode(BeginPayInfo beginPayInfo) {


    }

    protected void onEndPayMode() {


    }


    /**
     * Answers a server ping with a bare ping frame, and skips the reply when the socket is not
     * open.
     */
    protected void pingReturn() {
        // Every sender below follows this pattern: it builds a JSON object and sends it only while
        // the client exists and reports open, or the request is dropped without notice. The empty
        // JSONException catch still lets a partly built object be sent.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "ping");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Sends begin_pay_mode. The incoming beginPayMode and endPayMode actions are handled
     * separately in operateOnMessage.
     */
    protected void beginPayMode() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "begin_pay_mode");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void endPayMode() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "end_pay_mode");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void applyMic(String from_usernumber, String from_nickname) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_apply");
                jsonObject.put("from_usernumber", from_usernumber);
                jsonObject.put("from_nickname", from_nickname);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * agreeMic and refuseMic send the same microom_agree action and differ only in status, "1" or
     * "0".
     */
    protected void agreeMic(String from_userid) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_agree");
                jsonObject.put("from_userid", from_userid);
                jsonObject.put("status", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void refuseMic(String from_userid) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_agree");
                jsonObject.put("from_userid", from_userid);
                jsonObject.put("status", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void micXiaMai(String xiamai_usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_xiamai");
                jsonObject.put("xiamai_usernumber", xiamai_usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * micMute and micCancelMute share the microom_mute action with mute "1" or "0", and the voice
     * senders share microom_uservoice in the same way.
     */
    protected void micMute(String mute_usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_mute");
                jsonObject.put("mute_usernumber", mute_usernumber);
                jsonObject.put("mute", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void micCancelMute(String mute_usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_mute");
                jsonObject.put("mute_usernumber", mute_usernumber);
                jsonObject.put("mute", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * The user number goes under the from_usernumber key here, while the mute senders use
     * mute_usernumber.
     */
    protected void micStartVoice(String voice_usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_uservoice");
                jsonObject.put("from_usernumber", voice_usernumber);
                jsonObject.put("voice", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void micStopVoice(String voice_usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "microom_uservoice");
                jsonObject.put("from_usernumber", voice_usernumber);
                jsonObject.put("voice", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void applyZhuboPlay(String id) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "wan_fromuser");
                jsonObject.put("userid", id);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Sends id, userid, title and money under wan_fromshow. The incoming wan_toshow and wan_jujue
     * actions are handled by getWanApply and getWanRefuse.
     */
    protected void returnZhuboPlay(String id, String userid, String title, String money) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "wan_fromshow");
                jsonObject.put("id", id);
                jsonObject.put("userid", userid);
                jsonObject.put("title", title);
                jsonObject.put("money", money);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * applyZhuboPK, agreeZhuboPK and refuseZhuboPK send the same three keys under different
     * action2 values.
     */
    protected void applyZhuboPK(String from, String to, String time) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "pk_tozhubo");
                jsonObject.put("faqiren", from);
                jsonObject.put("jieshouren", to);
                jsonObject.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void agreeZhuboPK(String from, String to, String time) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "pk_agree");
                jsonObject.put("faqiren", from);
                jsonObject.put("jieshouren", to);
                jsonObject.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void refuseZhuboPK(String from, String to, String time) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "pk_refuse");
                jsonObject.put("faqiren", from);
                jsonObject.put("jieshouren", to);
                jsonObject.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Sends the END text as a sendMessage payload; sendGiftResult treats the same prefix as a
     * forced close.
     */
    protected void rootCloseRoom() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendMessage");
                jsonObject.put("msg", "END");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Prefixes msg with "SYS,|", the layout sendGiftResult splits on for SYS results, where only
     * part 1 is read.
     */
    protected void rootSendSYS(String msg) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendMessage");
                jsonObject.put("msg", "SYS,|" + msg);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Same layout with the GLBSYS prefix. sendGiftResult does not match it, because it checks for
     * SYS only at index 0.
     */
    protected void rootSendGLBSYS(String msg) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendMessage");
                jsonObject.put("msg", "GLBSYS,|" + msg);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * Sends to "ALL" with content as given. escape is not applied here, while received content is
     * passed through decode.
     */
    protected void sendMessage(String content) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendMessage");
                jsonObject.put("to", "ALL");
                jsonObject.put("msg", content);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * to carries the target user id, and content is sent without escape as in sendMessage.
     */
    protected void sendPrivateMessage(String userid, String content) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendPrivateMessage");
                jsonObject.put("to", userid);
                jsonObject.put("msg", content);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * Sends switchChat with the target userid. The incoming switchChat action is handled by the
     * private no-argument overload.
     */
    protected void switchChat(String roomnumber, String userid) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "switchChat");
                jsonObject.put("userid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * Sends kickOut for userid. The incoming kickOut action is handled separately by the private
     * onKickOut.
     */
    protected void kickOut(String roomnumber, String userid) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "kickOut");
                jsonObject.put("userid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * pausePlay and restartPlay send clientAction with video_stop or video_start, the same names
     * userInfoUpdate matches in incoming frames.
     */
    protected void pausePlay() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "clientAction");
                jsonObject.put("action", "video_stop");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void restartPlay() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "clientAction");
                jsonObject.put("action", "video_start");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Positional keys par1 to par4 carry total, num, type and word, in that order, under the
     * hongbao action.
     */
    protected void sendPacket(String roomnumber, String total, String num, String type, String word) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "hongbao");
                jsonObject.put("action", "fa");
                jsonObject.put("par1", total);
                jsonObject.put("par2", num);
                jsonObject.put("par3", type);
                jsonObject.put("par4", word);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * Uses the same hongbao frame with a different action. Only par1 carries the id, and the other
     * three keys go out as empty strings.
     */
    protected void takePacket(String roomnumber, String id) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "hongbao");
                jsonObject.put("action", "qiang");
                jsonObject.put("par1", id);
                jsonObject.put("par2", "");
                jsonObject.put("par3", "");
                jsonObject.put("par4", "");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * count goes out as a JSON number and sofaid as 0. attach is added as a string only when
     * positive, so zero or a negative value leaves the key out.
     */
    protected void sendGift(String giftId, int count, int attach, String toId, String toName, String fromId, String fromname, String giftWord, String showid, String roomnumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendGift");
                jsonObject.put("giftid", giftId);
                jsonObject.put("giftnum", count);
                jsonObject.put("giftwords", giftWord);
                jsonObject.put("touserid", toId);
                jsonObject.put("showid", showid);
                jsonObject.put("tousername", toName);
                jsonObject.put("fromuserid", fromId);
                jsonObject.put("fromusername", fromname);
                jsonObject.put("sofaid", 0);
                if (attach > 0) {
                    jsonObject.put("attach", "" + attach);
                }
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * sendFlyMsg, sendServiceMsg and sendSkipMsg each send one unit of a fixed gift id through
     * sendGift with no attach, and the text goes out as giftwords.
     */
    protected void sendFlyMsg(String toId, String toName, String fromId, String fromname, String giftWord, String showid, String roomnumber) {
        sendGift("3", 1, 0, toId, toName, fromId, fromname, giftWord, showid, roomnumber);
    }

    protected void sendServiceMsg(String toId, String toName, String fromId, String fromname, String giftWord, String showid, String roomnumber) {
        sendGift("65", 1, 0, toId, toName, fromId, fromname, giftWord, showid, roomnumber);
    }

    protected void sendSkipMsg(String toId, String toName, String fromId, String fromname, String giftWord, String showid, String roomnumber) {
        sendGift("90", 1, 0, toId, toName, fromId, fromname, giftWord, showid, roomnumber);
    }


    /**
     * Sends usernumber under the micOpt action with lianmai_apply.
     */
    protected void applyLianMai(String roomnumber, String usernumber, String userid) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_apply");
                jsonObject.put("usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    /**
     * agreeLianMai and dissentLianMai send the same lianmai_info action and differ only in the
     * position value.
     */
    protected void agreeLianMai(String roomnumber, String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_info");
                jsonObject.put("usernumber", usernumber);
                jsonObject.put("position", "agree");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void dissentLianMai(String roomnumber, String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_info");
                jsonObject.put("usernumber", usernumber);
                jsonObject.put("position", "dissent");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Both startLianMai overloads send lianmai_ann, and the two-argument one also adds usernumber.
     */
    protected void startLianMai(String roomnumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_ann");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void startLianMai(String roomnumber, String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_ann");
                jsonObject.put("usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void finishZhuboPK() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "pk_finish");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Both finishLianMai overloads send lianmai_end, and the two-argument one also adds
     * usernumber.
     */
    protected void finishLianMai() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_end");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }


    protected void finishLianMai(String roomnumber, String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "micOpt");
                jsonObject.put("action", "lianmai_end");
                jsonObject.put("usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    protected void focusRoomer() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "clientAction");
                jsonObject.put("action", "add_fav");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Sends sendKickback with the target id. The incoming sendKickbackFail and kickbackResult
     * actions are handled by their own private methods.
     */
    protected void dianZan(String toid, String roomnumber) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "sendKickback");
                jsonObject.put("touserid", toid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

    /**
     * Sends setadmin as both action2 and action, with the user to toggle as currentOptUid. Admin
     * changes arrive through the setadminadd and setadmindel commands in userInfoUpdate.
     */
    protected void toggleAdmin(String roomnumber, String userid) {

        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action2", "setadmin");
                jsonObject.put("action", "setadmin");
                jsonObject.put("currentOptUid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(jsonObject.toString());
        }
    }

}
