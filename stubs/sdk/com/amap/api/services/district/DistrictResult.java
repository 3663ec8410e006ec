// Stand-in for the AMap search SDK's com.amap.api.services.district.DistrictResult (not served): the
// districts whose name matched the query (empty when none did).
package com.amap.api.services.district;

import java.util.ArrayList;

public class DistrictResult {

    private final ArrayList<DistrictItem> mDistricts;

    DistrictResult(ArrayList<DistrictItem> districts) {
        mDistricts = districts;
    }

    public ArrayList<DistrictItem> getDistrict() {
        return mDistricts;
    }
}
