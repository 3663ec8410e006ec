/*
 * Serializable holder for user-search filters, passed to SearchResultActivity as an intent extra.
 */
package com.bratetix.taobaobei.module.user.search;

import java.io.Serializable;

public class SearchParams implements Serializable{
    public String time;
    public String gender;
    public String age;// 年龄段 1-5
    public String star;// 星座
    public String city;// 城市
}
