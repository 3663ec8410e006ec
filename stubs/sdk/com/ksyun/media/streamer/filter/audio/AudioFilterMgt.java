// Stand-in for the KSY live streamer SDK's audio filter manager (not served): holds the audio filters set
// (the app only clears them with null).
package com.ksyun.media.streamer.filter.audio;

import java.util.ArrayList;
import java.util.List;

public class AudioFilterMgt {

    private final List<AudioFilterBase> mFilters = new ArrayList<>();

    public void setFilter(List<AudioFilterBase> filters) {
        mFilters.clear();
        if (filters != null) {
            mFilters.addAll(filters);
        }
    }
}
