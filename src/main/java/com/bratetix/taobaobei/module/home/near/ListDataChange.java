/*
 * Empty serializable event that NearInHome2Fragment posts on EventBus after each list fetch,
 * whether it succeeded or failed.
 */
package com.bratetix.taobaobei.module.home.near;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
