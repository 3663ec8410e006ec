package com.bratetix.live.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The users on the mics of the mic room (microom_status).
 */
public class MicStatusInfo implements Serializable {
    public ArrayList<User> users;

    /**
     * A user on a mic; the list only tells that the mics changed, nothing reads a user's fields.
     */
    public static class User implements Serializable {
    }
}
