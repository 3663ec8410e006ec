package com.bratetix.taobaobei.module.setting.about;

import java.io.Serializable;

/**
 * Update-check result sent over EventBus: download URL, required-update flag and offered version.
 */
public class VersionData implements Serializable {
    public String apkUrl;
    public boolean force;
    public String upversion;
}
