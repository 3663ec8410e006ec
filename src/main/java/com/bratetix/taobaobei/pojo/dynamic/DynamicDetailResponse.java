package com.bratetix.taobaobei.pojo.dynamic;

/**
 * One post with its video address; the post fields sit at the top level of the answer.
 */
public class DynamicDetailResponse extends DynamicItem {
    public String vod_id; // address of the video of a video post

    public boolean isPic() {
        return TYPE_PIC.equals(type);
    }
}
