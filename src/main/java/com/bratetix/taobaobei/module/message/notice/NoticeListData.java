/*
 * Empty serializable type that the notice list posts after each request as a completion signal.
 */
package com.bratetix.taobaobei.module.message.notice;

import java.io.Serializable;

public class NoticeListData implements Serializable {
}
