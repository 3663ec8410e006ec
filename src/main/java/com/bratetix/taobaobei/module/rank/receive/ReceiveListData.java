/*
 * An empty serializable marker type whose instances serve only as a list-refresh event.
 */
package com.bratetix.taobaobei.module.rank.receive;

import java.io.Serializable;

public class ReceiveListData implements Serializable {

}
