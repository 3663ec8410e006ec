/*
 * Serializable item record with id, intro, time, name and img, all kept as strings.
 */
package com.bratetix.taobaobei.pojo.wawa.fahuojicun;

import java.io.Serializable;

public class FaJiItem implements Serializable {

    public String id;
    public String intro;
    public String time;
    public String name;
    public String img;
}
