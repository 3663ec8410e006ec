/*
 * Serializable holder of a single success flag, set at construction.
 */
package com.bratetix.taobaobei.alipay;

import java.io.Serializable;

public class AliPayData implements Serializable{

	public boolean success;
	
	public AliPayData(boolean suc){
		this.success = suc;
	}
}
