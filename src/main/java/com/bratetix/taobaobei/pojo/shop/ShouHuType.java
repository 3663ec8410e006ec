package com.bratetix.taobaobei.pojo.shop;

import java.util.ArrayList;

/**
 * A guard kind with its plans.
 */
public class ShouHuType {
    public String intr;
    public ArrayList<ShouHuItem> data;
}
