/*
 * Event pairing a gift message with its target ShowingGiftView; isnew tells the main-thread
 * handler to start a new display rather than update one.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import com.bratetix.live.entity.SGGInfo;

import java.io.Serializable;

public class ShowGiftData implements Serializable {

    public SGGInfo sggInfo;
    public ShowingGiftView showingGiftView;
    public boolean isnew;

    public ShowGiftData(SGGInfo sggInfo, ShowingGiftView showingGiftView, boolean isnew) {
        this.sggInfo = sggInfo;
        this.showingGiftView = showingGiftView;
        this.isnew = isnew;
    }
}
