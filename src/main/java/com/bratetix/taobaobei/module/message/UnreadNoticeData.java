/*
 * Declares an empty serializable type with no fields or behaviour.
 */
package com.bratetix.taobaobei.module.message;

import java.io.Serializable;

public class UnreadNoticeData implements Serializable {
}
