package com.bratetix.taobaobei.pojo.room;

import java.io.Serializable;

/**
 * A floating advert over the room video: image, link and position.
 */
public class RoomAdv implements Serializable {
    public String img;
    public String address;
    public String img_w_scale;
    public String uimgh;
    public String x;
    public String y;
}
