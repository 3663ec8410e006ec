/*
 * Empty marker event posted after each gift tag list request finishes, whatever its outcome.
 */
package com.bratetix.taobaobei.module.rank.action;

import java.io.Serializable;

public class ActionTagData implements Serializable {
}
