package com.bratetix.taobaobei.pojo.setting;

public class QuestionData {
    public String id;
    public String title;
    public String type; // cateid of its category
    public String url;
}
