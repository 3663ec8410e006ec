package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * Video state of the viewer room: manual is true when the viewer switched the video off or on
 * himself, pause says whether the video stops, and txt is shown over the stopped video.
 */
public class VideoStatusData implements Serializable {
    public boolean manual;//是否手动操作
    public boolean pause;//是否暂停
    public String txt;//暂停时显示的文字
}
