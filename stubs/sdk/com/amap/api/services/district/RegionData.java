// Part of the stand-in for the AMap search and location SDKs (not served by any registry): loads the small
// region data file regions.json (3 provinces, their main cities and districts, with adcodes, city phone
// codes and district centres) from the class path, and finds a name or the district nearest to a point.
package com.amap.api.services.district;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class RegionData {

    private static DistrictItem sRoot;

    private RegionData() {
    }

    static synchronized DistrictItem root() {
        if (sRoot == null) {
            try {
                InputStream in = RegionData.class.getResourceAsStream("regions.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                sRoot = parse(new JSONObject(out.toString("UTF-8")), null);
            } catch (Exception e) {
                throw new IllegalStateException("region data regions.json is not on the class path", e);
            }
        }
        return sRoot;
    }

    private static DistrictItem parse(JSONObject o, String parentCitycode) throws Exception {
        String citycode = o.optString("citycode", parentCitycode);
        DistrictItem item = new DistrictItem(o.getString("name"), o.getString("adcode"), citycode,
                o.optDouble("lat", 0), o.optDouble("lng", 0));
        JSONArray children = o.optJSONArray("districts");
        for (int i = 0; children != null && i < children.length(); i++) {
            item.subDistrict.add(parse(children.getJSONObject(i), citycode));
        }
        return item;
    }

    static DistrictItem find(DistrictItem item, String name) {
        if (item.name.equals(name)) {
            return item;
        }
        for (DistrictItem child : item.subDistrict) {
            DistrictItem found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The district whose centre is nearest to the point, as
     * {province, city, city phone code, district, district adcode}.
     */
    public static String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (DistrictItem province : root().subDistrict) {
            for (DistrictItem city : province.subDistrict) {
                for (DistrictItem district : city.subDistrict) {
                    double dLat = district.lat - lat;
                    double dLng = (district.lng - lng) * Math.cos(Math.toRadians(lat));
                    double distance = dLat * dLat + dLng * dLng;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new String[]{province.name, city.name, city.citycode, district.name, district.adcode};
                    }
                }
            }
        }
        return best;
    }
}
