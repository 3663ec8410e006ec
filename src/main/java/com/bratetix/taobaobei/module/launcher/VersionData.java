package com.bratetix.taobaobei.module.launcher;

import java.io.Serializable;

/**
 * Serializable, so it can travel as an Intent or Bundle extra.
 */
public class VersionData implements Serializable {
    public String upversion;
    public String apkUrl;
    public boolean force;
}
