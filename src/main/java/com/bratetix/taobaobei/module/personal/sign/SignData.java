package com.bratetix.taobaobei.module.personal.sign;

import java.io.Serializable;

/**
 * 描述: 签到
 */
public class SignData implements Serializable {
}
