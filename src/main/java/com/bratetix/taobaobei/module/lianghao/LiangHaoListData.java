/*
 * An empty serializable type with no fields or behaviour of its own.
 */
package com.bratetix.taobaobei.module.lianghao;

import java.io.Serializable;

public class LiangHaoListData implements Serializable {
}
