/*
 * Empty serializable class with no fields; only its type carries meaning.
 */
package com.bratetix.taobaobei.module.login;

import java.io.Serializable;

public class LoginOutData implements Serializable {
}
