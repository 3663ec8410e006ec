/*
 * Keeps one lazily created instance; post() sends that instance through the default EventBus, so
 * subscribers registered for BackPressed events receive it.
 */
package com.bratetix.taobaobei.module.main;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class BackPressed implements Serializable {

    private static BackPressed backPressed;

    public static BackPressed getInstance() {
        if (backPressed == null) {
            backPressed = new BackPressed();
        }
        return backPressed;
    }

    public void post() {
        EventBus.getDefault().post(backPressed);
    }

}
