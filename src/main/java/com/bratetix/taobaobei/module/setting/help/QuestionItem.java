/*
 * Flattened help question row: id, title, category id and name, page url.
 */
package com.bratetix.taobaobei.module.setting.help;

import java.io.Serializable;

public class QuestionItem implements Serializable {
    public String id;
    public String title;
    public String typename;//类别
    public String typeid;//类别id
    public String url;
}
