/*
 * Empty serializable event that LoginActivity posts once a stored user is found.
 */
package com.bratetix.taobaobei.module.login;

import java.io.Serializable;

public class LoginSuccessData implements Serializable {
}
