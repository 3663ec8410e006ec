// Stand-in for the AMap search SDK's district entry com.amap.api.services.district.DistrictItem (not served
// by any registry): one country, province, city or district of the bundled region data, with its children.
package com.amap.api.services.district;

import java.util.ArrayList;
import java.util.List;

public class DistrictItem {

    final String name;
    final String adcode;
    final String citycode;
    final double lat;
    final double lng;
    final List<DistrictItem> subDistrict = new ArrayList<>();

    DistrictItem(String name, String adcode, String citycode, double lat, double lng) {
        this.name = name;
        this.adcode = adcode;
        this.citycode = citycode;
        this.lat = lat;
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public List<DistrictItem> getSubDistrict() {
        return subDistrict;
    }
}
