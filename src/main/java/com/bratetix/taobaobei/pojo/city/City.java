package com.bratetix.taobaobei.pojo.city;

/**
 * A province or city of the server's region list.
 */
public class City {
    public String id;
    public String code;
    public String region_name;
    public String pinyin;
}
