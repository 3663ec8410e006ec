/*
 * These are the callbacks that UpDateTip fires for its download, go and skip taps.
 */
package com.bratetix.taobaobei.module.launcher;

public interface UpDateListener {

    void onDownLoad();

    void onGO();

    void onCancel();

}
