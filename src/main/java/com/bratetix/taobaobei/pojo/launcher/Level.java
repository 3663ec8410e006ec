/*
 * Serializable row whose fields are all strings, so min and max must be parsed before any numeric
 * comparison.
 */
package com.bratetix.taobaobei.pojo.launcher;

import java.io.Serializable;

public class Level implements Serializable {
    public String id;
    public String type;
    public String level;
    public String min;
    public String max;
    public String name;
    public String img;
}
