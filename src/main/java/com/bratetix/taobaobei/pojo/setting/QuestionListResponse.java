/*
 * Server answer with the questions in data and their categories in cate, matched by cateid.
 */
package com.bratetix.taobaobei.pojo.setting;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class QuestionListResponse extends ResponseResult {
    public ArrayList<QuestionData> data;
    public ArrayList<QuestionCate> cate;
}
