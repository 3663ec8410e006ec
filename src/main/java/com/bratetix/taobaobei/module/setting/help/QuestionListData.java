/*
 * Empty event posted on EventBus to signal the question list changed.
 */
package com.bratetix.taobaobei.module.setting.help;

import java.io.Serializable;

public class QuestionListData implements Serializable {
    //列表数据变化
}
