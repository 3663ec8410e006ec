// Stand-in for the AMap search SDK's com.amap.api.services.district.DistrictSearch (not served by any
// registry): a small working replacement that answers from the region data bundled with it
// (regions.json beside this class, a class-path resource): searching "中国" gives the country with its
// provinces as sub-districts, a province gives its cities, a city its districts, a district none.
package com.amap.api.services.district;

import android.content.Context;

import java.util.ArrayList;

public class DistrictSearch {

    private DistrictSearchQuery mQuery;

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        mQuery = query;
    }

    /** Runs on the caller's thread (the app calls it from a worker). */
    public DistrictResult searchDistrict() {
        ArrayList<DistrictItem> found = new ArrayList<>();
        String keywords = mQuery == null ? null : mQuery.keywords;
        if (keywords != null) {
            DistrictItem item = RegionData.find(RegionData.root(), keywords.trim());
            if (item != null) {
                found.add(item);
            }
        }
        return new DistrictResult(found);
    }
}
