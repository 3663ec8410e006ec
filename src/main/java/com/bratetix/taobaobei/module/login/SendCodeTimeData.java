/*
 * Remaining countdown seconds, as text, passed to the registration screen.
 */
package com.bratetix.taobaobei.module.login;

import java.io.Serializable;

public class SendCodeTimeData implements Serializable {
    public String time;
}
