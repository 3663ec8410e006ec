package com.bratetix.taobaobei.pojo.home;

import java.io.Serializable;

/**
 * A banner: image, title and the page it opens.
 */
public class AdvItem implements Serializable {
    public String title;
    public String banner;
    public String url;
    public int rank;
}
