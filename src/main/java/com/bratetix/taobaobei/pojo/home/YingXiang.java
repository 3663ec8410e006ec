package com.bratetix.taobaobei.pojo.home;

import java.io.Serializable;

/**
 * An impression tag shown on a user.
 */
public class YingXiang implements Serializable {
    public String name;
}
