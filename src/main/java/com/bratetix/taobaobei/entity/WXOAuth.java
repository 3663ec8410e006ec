package com.bratetix.taobaobei.entity;

import java.io.Serializable;

/**
 * The WeChat account bound to the user, as the settings page shows it.
 */
public class WXOAuth implements Serializable {
    public String nick;
    public boolean canChange; // false when the binding is fixed
}
