package com.bratetix.taobaobei.entity;

import java.io.Serializable;

/**
 * The shipping address last used, kept by App.
 */
public class AddressConfig implements Serializable {
    public String name;
    public String phone;
    public String province;
    public String city;
    public String district;
    public String detail;
    public String post;
    public String address; // the whole address in one line
}
