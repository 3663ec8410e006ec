/*
 * Serializable item record holding id, money, title and introduce, all as strings.
 */
package com.bratetix.taobaobei.pojo.wan;

import java.io.Serializable;

public class WanItem implements Serializable {

    public String id;
    public String money;
    public String title;
    public String introduce;
}
