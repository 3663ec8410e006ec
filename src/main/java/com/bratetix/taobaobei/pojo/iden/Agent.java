package com.bratetix.taobaobei.pojo.iden;

/**
 * An agent a new anchor can sign with.
 */
public class Agent {
    public String userid;
    public String usernumber;
    public String nickname;
}
