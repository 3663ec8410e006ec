/*
 * Serializable holder of three public string fields: dynamicId, comment_num and like_num.
 */
package com.bratetix.taobaobei.module.dynamic;

import java.io.Serializable;

public class NotifyDynamicEvent implements Serializable {

    public String dynamicId;
    public String comment_num;
    public String like_num;

}
