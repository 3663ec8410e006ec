/*
 * Owned entry wrapping one Horse together with its active int and expiration string.
 */
package com.bratetix.taobaobei.pojo.myzuojia;

import java.io.Serializable;

public class MyHorseItem implements Serializable {


    public String id;

    public Horse horse;
    public int active;//是否已激活
    public String expiration;//有效期
}
