package com.bratetix.taobaobei.module.city;

import java.io.Serializable;

/**
 * 城市列表从本地数据库读取完成后发出的通知事件
 */

public class CityListData implements Serializable{
}
