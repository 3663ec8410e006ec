/*
 * Serializable pair of a device string and a long last_active, listed in User.devices.
 */
package com.bratetix.taobaobei.pojo.login;

import java.io.Serializable;

public class Device implements Serializable {
    public String device;
    public long last_active;

}
