// Stand-in for the AMap search SDK's com.amap.api.services.district.DistrictSearchQuery (not served): the
// name to look up ("中国", a province, a city or a district).
package com.amap.api.services.district;

public class DistrictSearchQuery {

    String keywords;

    public DistrictSearchQuery() {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /** Accepted; the bundled data has no boundaries. */
    public void setShowBoundary(boolean showBoundary) {
    }
}
