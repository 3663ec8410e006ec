/*
 * Carries a sign number from the auto-match response to onStarMatch.
 */
package com.bratetix.taobaobei.module.user.search;

import java.io.Serializable;

public class StarMatchData implements Serializable {
    public int index;
}
