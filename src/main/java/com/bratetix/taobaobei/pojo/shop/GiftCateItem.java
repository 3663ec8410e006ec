package com.bratetix.taobaobei.pojo.shop;

/**
 * A gift category; startindex/endindex are its page range in the gift panel (set locally).
 */
public class GiftCateItem {
    public String giftcateid;
    public String catename;
    public boolean selected;
    public int startindex;
    public int endindex;
}
