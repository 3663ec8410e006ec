/*
 * Follow flag posted by AnchorInfoRL and applied in onViewFollowChange.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import java.io.Serializable;

public class FollowChangeData implements Serializable{
    public boolean follow;
}
