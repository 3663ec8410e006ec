package com.bratetix.taobaobei.pojo.room;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A room as get_room_info answers it; passed on to the room screens as the "roominfo" extra.
 */
public class RoomInfo implements Serializable {
    public String userid;
    public String nickname;
    public String update_avatar_time;
    public String viplevel;
    public String gxqm;
    public String showid;
    public String showtitle;
    public String upload_cover;
    public String totalpoint;
    public String isfav; // "1" when the viewer follows the anchor
    public String pwd; // non-empty: a password room
    public String blocklevel; // 0 may talk, 1 kicked, 2 muted
    public String living; // "1" while the anchor is live
    public String room_type; // "video" or "audio"
    public String pay_mode; // "1": entry is charged
    public String room_price;
    public String download_video_add;
    public String game_url;
    public String bottom_url;
    public String bottom_url_height;
    public String touch_height;
    public ArrayList<RoomAdv> img_list;

    public boolean isLiving() {
        return "1".equals(living);
    }

    public boolean isAudioRoom() {
        return "audio".equals(room_type);
    }

    public boolean isPayMode() {
        return "1".equals(pay_mode);
    }
}
