/*
 * Serializable record linking external_name and external_uid to a type and a force value, all
 * strings.
 */
package com.bratetix.taobaobei.pojo.login;

import java.io.Serializable;

public class Oauths implements Serializable {
    public String external_name;
    public String external_uid;
    public String type;
    public String force;
}
