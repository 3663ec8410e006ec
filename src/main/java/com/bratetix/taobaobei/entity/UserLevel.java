package com.bratetix.taobaobei.entity;

import com.bratetix.taobaobei.pojo.launcher.Level;

/**
 * A level of the server's level table (ConfigResponse.data) as App.getLevel(String) hands it out:
 * the same record, so it is the launcher's Level itself.
 */
public class UserLevel extends Level {
}
