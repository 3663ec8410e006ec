package com.bratetix.taobaobei.pojo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Common head of every backend answer. Most endpoints answer with api_code/api_msg; a few older
 * ones (about pages, version check) answer with code/msg. Codes are text, "200" meaning success.
 * A missing code stays null, so callers comparing it throw and take their parse-error path.
 */
public class ResponseResult implements Serializable {
    public String api_code;
    public String api_msg;
    public String code;
    public String msg;

    public String getApi_code() {
        return api_code;
    }

    public void setApi_code(String api_code) {
        this.api_code = api_code;
    }

    /**
     * The server's message, or the given text when the server sent none.
     */
    public String getApi_msg(String defaultMsg) {
        return TextUtils.isEmpty(api_msg) ? defaultMsg : api_msg;
    }

    public String getCode() {
        return code;
    }

    /**
     * Like getApi_msg, for answers that carry the message under "msg".
     */
    public String getMsg(String defaultMsg) {
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return getApi_msg(defaultMsg);
    }
}
