// Stand-in for the Umeng social SDK's platform enum com.umeng.socialize.bean.SHARE_MEDIA (not served by any
// registry): only the platforms the app shares to or signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
