/*
 * Carries the countdown text posted to the welcome page's skip label.
 */
package com.bratetix.taobaobei.module.welcome;

import java.io.Serializable;

public class TimeData implements Serializable {

    public String time;
}
