// Stand-in for the KSY media player SDK's hardware-decoder list com.ksyun.media.player.KSYHardwareDecodeWhiteList
// (not served). There is no hardware decoder here: the list reports that it was not fetched, and no codec
// is supported, so the app keeps software decoding.
package com.ksyun.media.player;

public class KSYHardwareDecodeWhiteList {

    /** Not 12, the status after which the app asks about each codec: the list was never fetched. */
    private static final int STATUS_NOT_FETCHED = 0;

    private static final KSYHardwareDecodeWhiteList INSTANCE = new KSYHardwareDecodeWhiteList();

    public static KSYHardwareDecodeWhiteList getInstance() {
        return INSTANCE;
    }

    public int getCurrentStatus() {
        return STATUS_NOT_FETCHED;
    }

    public boolean supportHardwareDecodeH264() {
        return false;
    }

    public boolean supportHardwareDecodeH265() {
        return false;
    }
}
