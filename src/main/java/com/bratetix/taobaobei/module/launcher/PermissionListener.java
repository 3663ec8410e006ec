/*
 * Callbacks the permission tip uses when the user confirms or cancels.
 */
package com.bratetix.taobaobei.module.launcher;

public interface PermissionListener {
    void onConfirm();

    void onCancel();
}
