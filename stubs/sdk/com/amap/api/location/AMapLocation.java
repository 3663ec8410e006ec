// Stand-in for the AMap location SDK's fix com.amap.api.location.AMapLocation (not served by any registry):
// a position with the province/city/district it falls in; error code 0 means success.
package com.amap.api.location;

public class AMapLocation {

    private final double mLatitude;
    private final double mLongitude;
    private final String mProvince;
    private final String mCity;
    private final String mCityCode;
    private final String mDistrict;
    private final String mAdCode;

    AMapLocation(double latitude, double longitude, String province, String city, String cityCode,
                        String district, String adCode) {
        mLatitude = latitude;
        mLongitude = longitude;
        mProvince = province;
        mCity = city;
        mCityCode = cityCode;
        mDistrict = district;
        mAdCode = adCode;
    }

    public int getErrorCode() {
        return 0;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    /** The city's telephone area code, e.g. "020". */
    public String getCityCode() {
        return mCityCode;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getAdCode() {
        return mAdCode;
    }
}
