/*
 * Serializable set of three string-valued switches, held in User.switchs.
 */
package com.bratetix.taobaobei.pojo.login;

import java.io.Serializable;

public class Switchs implements Serializable {
    public String im_public_letter_on;
    public String push_on;
    public String push_live_on;
}
