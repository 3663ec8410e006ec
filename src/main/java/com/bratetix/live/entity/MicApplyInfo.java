package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A request for a mic of the mic room (microom_on_apply).
 */
public class MicApplyInfo implements Serializable {
    public String usernumber;
    public String username;
    public String from_userid;
}
