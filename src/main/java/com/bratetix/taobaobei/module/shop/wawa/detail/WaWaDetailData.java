/*
 * Empty marker event that WaWaDetailActivity posts once its detail data is loaded.
 */
package com.bratetix.taobaobei.module.shop.wawa.detail;

import java.io.Serializable;

public class WaWaDetailData implements Serializable {
}
