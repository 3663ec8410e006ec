/*
 * Serializable address record holding three shouhuo_ strings plus separate province, city and area
 * strings.
 */
package com.bratetix.taobaobei.pojo.personal;

import java.io.Serializable;

public class AddressDetail implements Serializable {

    public String shouhuo_name;
    public String shouhuo_mobile;
    public String shouhuo_address;
    public String province;
    public String city;
    public String area;
}
