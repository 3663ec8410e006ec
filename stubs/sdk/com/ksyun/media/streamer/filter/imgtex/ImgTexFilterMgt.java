// Stand-in for the KSY live streamer SDK's image filter manager (not served): setting a built-in beauty
// type installs one ImgFilterBase; setting null removes it.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.kit.GLRender;

import java.util.ArrayList;
import java.util.List;

public class ImgTexFilterMgt {

    private final List<ImgFilterBase> mFilters = new ArrayList<>();

    public void setFilter(GLRender render, int type) {
        mFilters.clear();
        mFilters.add(new ImgFilterBase());
    }

    public void setFilter(ImgFilterBase filter) {
        mFilters.clear();
        if (filter != null) {
            mFilters.add(filter);
        }
    }

    public List<ImgFilterBase> getFilter() {
        return mFilters;
    }
}
