/*
 * Plays queued gift effect animations, with optional sound, on a FlashGLView held inside this
 * layout. onGetGift hands a gift id to a thread pool. There, downLoadLux lets only one task per id
 * work at a time, compares the stored uptime with the version in the unpacked config.ini, and
 * downloads and unzips the package when they differ. onLuxReady then reads config.ini and queues a
 * LuxGift. The mGifts queue is shared under the view's monitor: its head is the effect on screen,
 * and each animation's end callback drops the head and starts the next. Hosts forward onResume and
 * onPause, and call release when done.
 */
package com.bratetix.taobaobei.widget.view.roomlux;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.pojo.shop.HorseGroup;
import com.bratetix.taobaobei.pojo.shop.HorseItem;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.flashsupport.DisplayObject;
import lib.flashsupport.FlashGLView;
import lib.flashsupport.callback.AnimCallBack;
import lib.flashsupport.drawer.FlashSpriteSheetDrawer;
import lib.flashsupport.drawer.PlistSpriteSheetDrawer;
import lib.flashsupport.entity.PlistFrameInfo;
import lib.flashsupport.parser.PListArray;
import lib.flashsupport.parser.PListDict;
import lib.flashsupport.parser.PListException;
import lib.flashsupport.parser.PListParser;
import lib.flashsupport.spritesheet.FlashSpriteSheet;
import lib.okhttp.simple.HttpListener;
import lib.util.DataTransUtil;
import lib.util.FileUtil;
import lib.util.MediaPlayerUtil;

import org.json.JSONObject;

public class LuxGiftView extends RelativeLayout {
    private boolean isGiftLuxOn = true;//礼物光效的开关
    private boolean isGiftMusicOn = true;//礼物音效的开关
    private FlashGLView flashGLView;
    /**
     * Queue of effects to show, guarded by this view's monitor. Index 0 is the effect currently
     * playing, so addLuxGift starts playback only when it adds the first entry.
     */
    private ArrayList<LuxGift> mGifts;
    /**
     * Ids whose download is in progress. A second task for the same id waits in downLoadLux until
     * the first removes the id.
     */
    private ArrayList<String> mLoadingGifts;
    /**
     * Created lazily by submitLoadLux. A cached pool lets downloads for different ids run side by
     * side.
     */
    private ExecutorService mExecutorService;
    /**
     * Loaded from the App's preferences on the first download and kept for the view's lifetime.
     * mAllHorses below works the same way.
     */
    private ArrayList<Gift> mAllGifts;
    private ArrayList<HorseGroup> mAllHorses;

    public LuxGiftView(Context context) {
        super(context);
        init();
    }

    public LuxGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LuxGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = 21)
    public LuxGiftView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated without attaching so the layout's own params are applied, then added as the
        // only child created here.
        flashGLView = (FlashGLView) LayoutInflater.from(getContext()).inflate(R.layout.layout_flashview, this, false);
        addView(flashGLView);
    }

    /**
     * Forwards the host's lifecycle so the GL view's rendering pauses and resumes with it.
     */
    public void onResume() {
        flashGLView.onResume();
    }


    public void onPause() {
        flashGLView.onPause();
    }


    /**
     * 设置礼物音效的开关
     *
     * @param luxEnable true：礼物音效打开
     */
    public void enableLuxMusic(boolean luxEnable) {
        // Read in onLuxReady when a config is turned into a LuxGift, so it affects only gifts read
        // after this call.
        isGiftMusicOn = luxEnable;
    }

    /**
     * 获取礼物音效的开关状态
     */
    public boolean isGiftMusicOn() {
        return isGiftMusicOn;
    }

    /**
     * 获取礼物光效的开关状态
     */
    public boolean isGiftLuxOn() {
        return isGiftLuxOn;
    }

    /**
     * 设置礼物光效的开关
     *
     * @param luxEnable true：礼物光效打开
     */
    public void enableLux(boolean luxEnable) {
        // Checked in onLuxReady before anything is queued. Effects already in mGifts still play.
        this.isGiftLuxOn = luxEnable;
    }


    /**
     * 房间资源释放
     */
    public void release() {
        // The pool is null if no gift ever arrived. shutdownNow also interrupts tasks that are
        // already running.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // With the queue empty, the end callback of a running animation finds nothing further to
        // start.
        clearLuxGift();
        MediaPlayerUtil.getInstance().stop();
    }


    /**
     * 播放帧动画文件，PList格式动画
     *
     * @param plist  动画文件
     * @param repeat 重复次数
     */
    private void playPlist(String plist, int repeat) {
        // Largest value of source height minus offset y over all frames, handed to the drawer as
        // its height reference.
        Float maxHeight = 0f;//最大高度

        /**
         * frames示例
         * x = -31 y = 0 width = 151 height = 121 offx = -26 offy = 13 name = love_123.png
         */
        ArrayList<PlistFrameInfo> frames = new ArrayList<>();
        // The plist's directory, used to resolve each image's relative "path" entry.
        File pf = new File(plist);
        File parent = pf.getParentFile();
        InputStream pi = null;
        try {
            pi = new FileInputStream(plist);
        } catch (IOException e1) {
            // An unreadable effect is dropped from the queue head so the next one still plays.
            removeGiftAndNew();
            return;
        }
        // Defaults apply only to a plist with no frames; otherwise the last frame's
        // spriteSourceSize replaces them.
        Float contentSizeWidth = 100f;
        Float contentSizeHeight = 100f;
        try {
            PListDict pList = (PListDict) PListParser.parse(pi);
            PListArray imageInfo = pList.getPListArray("images");
            int imageNum = imageInfo.size();///png的张数
            for (int i = 0; i < imageNum; i++) {
                PListDict pngDic = imageInfo.getPListDict(i);
                String pngpath = pngDic.getString("path");
                pngpath = parent.getAbsolutePath() + "/" + pngpath;
                PListArray pnginfoArray = pngDic.getPListArray("subimages");
                int pnginfoNum = pnginfoArray.size();
                for (int j = 0; j < pnginfoNum; j++) {
                    PListDict pnginfo = pnginfoArray.getPListDict(j);
                    String frame_s = pnginfo.getString("textureRect");//帧尺寸
                    String sourceColorRect_s = pnginfo.getString("spriteOffset");//偏移
                    String sourceSize_s = pnginfo.getString("spriteSourceSize");//原图尺寸

                    // Braces are stripped and the rest split, so "{200,150}" gives width 200 and
                    // height 150.
                    sourceSize_s = sourceSize_s.replace("{", "");
                    sourceSize_s = sourceSize_s.replace("}", "");
                    String[] sourceSize_as = sourceSize_s.split(",");
                    Float sourceSize_width = Float.valueOf(sourceSize_as[0]);
                    Float sourceSize_height = Float.valueOf(sourceSize_as[1]);
                    contentSizeWidth = sourceSize_width;
                    contentSizeHeight = sourceSize_height;
                    PlistFrameInfo pfi = new PlistFrameInfo();
                    frame_s = frame_s.replace("{", "");
                    frame_s = frame_s.replace("}", "");
                    // "{{x,y},{w,h}}" becomes "x,y,w,h", so indexes 0 to 3 are x, y, width and
                    // height.
                    String[] frame_as = frame_s.split(",");
                    pfi.x = Float.valueOf(frame_as[0]);
                    pfi.y = Float.valueOf(frame_as[1]);
                    sourceColorRect_s = sourceColorRect_s.replace("{", "");
                    sourceColorRect_s = sourceColorRect_s.replace("}", "");
                    String[] sourceColorRect_as = sourceColorRect_s.split(",");
                    pfi.rotated = pnginfo.getBool("textureRotated");
                    // A rotated frame lies turned in the atlas, so its stored width and height are
                    // swapped back here.
                    if (pfi.rotated) {
                        pfi.width = Float.valueOf(frame_as[3]);
                        pfi.height = Float.valueOf(frame_as[2]);
                    } else {
                        pfi.width = Float.valueOf(frame_as[2]);
                        pfi.height = Float.valueOf(frame_as[3]);
                    }
                    pfi.name = pnginfo.getString("name");
                    pfi.offx = Float.valueOf(sourceColorRect_as[0]);
                    // Turns the offset into a distance from the bottom. For example, source height
                    // 150, frame height 121 and offset y 13 give 150 - 121 - 13 = 16.
                    pfi.offy = sourceSize_height - pfi.height - Float.valueOf(sourceColorRect_as[1]);
                    pfi.transx = 0f;
                    pfi.png = pngpath;
                    frames.add(pfi);

                    // With the same numbers, 150 - 13 = 137 becomes the new maxHeight if it is the
                    // largest seen so far.
                    Float temph = sourceSize_height - Float.valueOf(sourceColorRect_as[1]);
                    if (temph > maxHeight) {
                        maxHeight = temph;
                    }
                }
            }
            // Frames are ordered by PlistFrameInfo's own comparison, not by their order in the
            // plist.
            Collections.sort(frames);
        } catch (Exception e) {
            // Any missing key, failed cast or bad number drops this effect and moves on to the
            // next.
            removeGiftAndNew();
            return;
        } finally {
            if (pi != null) {
                try {
                    pi.close();
                } catch (IOException e) {
                    // A failed close also drops the effect, even though every frame was parsed.
                    removeGiftAndNew();
                    return;
                }
            }
        }
        DisplayObject displayObject = new DisplayObject();
        // The drawer plays the frames repeat times and does not loop forever, so the end callback
        // eventually fires.
        PlistSpriteSheetDrawer drawer = new PlistSpriteSheetDrawer(maxHeight, contentSizeWidth, contentSizeHeight,
                PlistSpriteSheetDrawer.CANVAS_GRAVITY_CENTER, frames)
                .spriteAnimationEndCallBack(new AnimCallBack() {
                    @Override
                    public void call() {
                        // Takes the finished sprite off the GL view, then advances the queue on a
                        // separate thread, where the next effect's file parsing also runs.
                        flashGLView.removeChild(displayObject);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                removeGiftAndNew();
                            }
                        }).start();
                    }
                }).spriteLoopNum(repeat).spriteLoop(false);
        displayObject.with(drawer).tween().end();
        flashGLView.addChild(displayObject);
    }

    /**
     * 播放帧动画文件，flash格式动画
     *
     * @param plist  动画文件
     * @param repeat 重复次数
     * @param scale  缩放比例
     */
    private void playFlash(String plist, int repeat, float scale) {
        DisplayObject displayObject = new DisplayObject();
        // The sprite sheet is built from the flajson file path, and scale comes from play().
        FlashSpriteSheetDrawer drawer = new FlashSpriteSheetDrawer(new FlashSpriteSheet(plist), scale)
                .spriteAnimationEndCallBack(new AnimCallBack() {
                    @Override
                    public void call() {
                        flashGLView.removeChild(displayObject);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                removeGiftAndNew();
                            }
                        }).start();
                    }
                }).spriteLoopNum(repeat).spriteLoop(false);
        displayObject.with(drawer).tween().end();
        flashGLView.addChild(displayObject);
    }

    /**
     * 移除一个光效，就立刻加载下一个
     */
    private synchronized void removeGiftAndNew() {
        // The head is the effect that just ended or failed. After clearLuxGift the queue is empty
        // and this call does nothing.
        if (mGifts != null && mGifts.size() > 0) {
            mGifts.remove(0);
            if (mGifts.size() >= 1) {
                LuxGift luxGift = mGifts.get(0);
                play(luxGift);
            }
        }
    }

    private void play(LuxGift luxGift) {
        if (!TextUtils.isEmpty(luxGift.flajson)) {
            // Scale is the view width divided by the config's size_x. For example, width 1080 and
            // size_x 540 give 2.
            playFlash(luxGift.flajson, luxGift.repeat, getWidth() / luxGift.scale);
        } else if (!TextUtils.isEmpty(luxGift.plist)) {
            // flajson wins when both are set. addLuxGift only accepts gifts with at least one of
            // them set.
            playPlist(luxGift.plist, luxGift.repeat);
        }
        // The sound starts together with the animation. A missing file or a playback error is
        // ignored, so the animation plays anyway.
        if (!TextUtils.isEmpty(luxGift.mp3)) {
            File mp3f = new File(luxGift.mp3);
            if (mp3f.exists()) {
                try {
                    MediaPlayerUtil.getInstance().play(mp3f.getAbsolutePath(), 0.2f);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns at once; downloading, parsing and queueing all happen on the pool.
     */
    public void onGetGift(String giftid) {
        submitLoadLux(giftid);
    }


    /**
     * 添加光效
     */
    private synchronized void addLuxGift(final LuxGift luxGift) {
        // Entries with no animation file, such as an unknown mode or a missing config, are never
        // queued.
        if (!TextUtils.isEmpty(luxGift.plist) || !TextUtils.isEmpty(luxGift.flajson)) {
            if (mGifts == null) {
                mGifts = new ArrayList<>();
            }
            mGifts.add(luxGift);
            // A size of one means nothing was playing, so this gift starts now. Otherwise
            // removeGiftAndNew starts it later.
            if (mGifts.size() == 1) {
                play(luxGift);
            }
        }
    }

    /**
     * 清除待播放的光效
     */
    public synchronized void clearLuxGift() {
        if (mGifts != null) {
            mGifts.clear();
        }
    }

    private void submitLoadLux(final String giftid) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Both steps run in order in one task, so onLuxReady reads the files only after any unzip
        // has finished.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                downLoadLux(giftid);
                onLuxReady(giftid);
            }
        });

    }

    private void downLoadLux(String giftid) {
        // Polls once a second while another task holds this id. A second gift with the same id
        // then usually finds a matching version and skips the download.
        while (true) {//已经在下载中了，就等待结束
            synchronized (this) {
                if (mLoadingGifts == null) {
                    mLoadingGifts = new ArrayList<>();
                }
                if (!mLoadingGifts.contains(giftid)) {
                    mLoadingGifts.add(giftid);
                    break;
                }
            }
            try {
                // An interrupt is swallowed and the loop goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
        // The id is now marked as in progress. Every exit below (the early return and the normal end)
        // removes it again, otherwise waiting tasks for this id would loop forever.
        /**
         * 礼物光效资源下载的逻辑：
         * 1：读取礼物的uptime，如果没有就直接退出
         * 2：查看对应礼物的光效文件是否存在，不存在就直接下载，如果存在，则比较uptime是否相同，不同则重新下载覆盖
         *
         * 3：下载后解压
         */
        try {
            // The config from the last unpacked package. Its "version" is compared with the gift's
            // uptime.
            File configf = new File(DIR.ROOM + giftid + "/config.ini");//旧光效配置

            /***************以下核对光效是否需要重新下载**************/
            String uptime = "";
            boolean have = false;
            if (mAllGifts == null) {
                mAllGifts = App.getApp().getGiftListFromPreference();
            }

            // Regular gifts are searched first. Errors on a single entry are skipped so the search
            // can go on.
            for (Gift gift : mAllGifts) {
                try {
                    if (giftid.equals(gift.id)) {
                        uptime = gift.uptime;
                        have = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // Horse items are searched only when no regular gift matched.
            if (!have) {
                if (mAllHorses == null) {
                    mAllHorses = App.getApp().getHorseListFromPreference();
                }
                for (HorseGroup group : mAllHorses) {
                    for (HorseItem gift : group.horses) {
                        try {
                            if (giftid.equals(gift.id)) {
                                uptime = gift.uptime;
                                have = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // An unknown id downloads nothing. onLuxReady still runs and plays any package already
            // on disk.
            if (!have) {
                synchronized (this) {
                    mLoadingGifts.remove(giftid);
                }
                return;
            }
            boolean needload;
            if (configf.exists()) {
                try {
                    byte[] bs = DataTransUtil.File2byte(configf.getAbsolutePath());
                    String configjson = new String(bs, "UTF-8");
                    JSONObject obj = new JSONObject(configjson);
                    String version = obj.optString("version");
                    // For example, version "v2" against uptime "v2" skips the download, and any
                    // difference fetches it again.
                    needload = !version.equals(uptime);
                } catch (Exception e) {
                    // An unreadable or malformed config forces a new download.
                    needload = true;
                }
            } else {
                needload = true;
            }
            if (needload) {
                // The uptime is added as the query string, so each version has its own URL.
                String url = NetConfig.getGift(giftid + ".zip?" + uptime);
                File tempfile = new File(DIR.ROOMTEMP + giftid + ".zip");
                boolean load = HttpUtils.getInstance().executeLoad(url, tempfile.getAbsolutePath(), new HttpListener());
                // On a failed download the old files stay, and onLuxReady may play the previous
                // package.
                if (load) {
                    // Unpacks into the gift's directory, where onLuxReady looks for config.ini and
                    // the media files.
                    FileUtil.unZipFile(tempfile, DIR.ROOM + giftid, "ZIP_PASSWORD_PLACEHOLDER");
                }
            }

        } catch (Exception e) {
            // Errors are only logged, so control still reaches the removal below.
            Log.e("tag_e", "downLoadLux: ", e);
        }
        synchronized (this) {
            mLoadingGifts.remove(giftid);
        }
    }

    private void onLuxReady(String giftid) {
        // With effects off, nothing is queued, though the package has already been downloaded.
        if (isGiftLuxOn) {
            File configf = new File(DIR.ROOM + giftid + "/config.ini");
            if (configf.exists()) {
                try {
                    LuxGift gift = new LuxGift();

                    byte[] bs = DataTransUtil.File2byte(configf.getAbsolutePath());
                    String configjson = new String(bs, "UTF-8");
                    JSONObject obj = new JSONObject(configjson);

                    String mode = obj.optString("mode");
                    int repeat = obj.optInt("repeat");

                    // Without "mode", size_x picks the format. For example,
                    // {"size_x":"540","repeat":2} gives a flajson effect with scale 540 played
                    // twice, and no size_x means plist.
                    if (TextUtils.isEmpty(mode)) {
                        String size_x = obj.optString("size_x");
                        if (TextUtils.isEmpty(size_x)) {
                            gift.plist = DIR.ROOM + giftid + "/" + giftid + ".plist";
                            gift.repeat = repeat;
                        } else {
                            // A non-numeric size_x throws, and the catch below drops the gift.
                            int size_xi = Integer.valueOf(size_x);
                            gift.flajson = DIR.ROOM + giftid + "/" + giftid + ".flajson";
                            gift.repeat = repeat;
                            gift.scale = size_xi;
                        }
                    } else {
                        // Any other mode leaves both paths empty, and addLuxGift then ignores the
                        // gift.
                        if ("plist".equals(mode)) {
                            gift.plist = DIR.ROOM + giftid + "/" + giftid + ".plist";
                            gift.repeat = repeat;
                        } else if ("fla".equals(mode)) {
                            int size_xi = obj.optInt("size_x");
                            gift.flajson = DIR.ROOM + giftid + "/" + giftid + ".flajson";
                            gift.repeat = repeat;
                            gift.scale = size_xi;
                        }
                    }

                    if (isGiftMusicOn) {//设置了播放音效
                        // Only the path is set here; play() checks that the file exists.
                        gift.mp3 = DIR.ROOM + giftid + "/" + giftid + ".mp3";
                    }
                    // Any failure while reading the config means the gift is not shown.
                    addLuxGift(gift);
                } catch (Exception e) {

                }
            }
        }
    }
}
