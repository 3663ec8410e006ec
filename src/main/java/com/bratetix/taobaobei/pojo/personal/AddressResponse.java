/*
 * Response wrapping a single AddressDetail instead of a list.
 */
package com.bratetix.taobaobei.pojo.personal;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class AddressResponse extends ResponseResult {

    public AddressDetail data;
}
