/*
 * A question category; QuestionData.type holds its cateid to link the two.
 */
package com.bratetix.taobaobei.pojo.setting;

public class QuestionCate {
    public String cateid;
    public String name;
}
