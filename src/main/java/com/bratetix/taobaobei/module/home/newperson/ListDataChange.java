/*
 * Empty serializable type with no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.home.newperson;

import java.io.Serializable;

public class ListDataChange implements Serializable{
}
