// Stand-in for the KSY live streamer SDK's image filter com.ksyun.media.streamer.filter.imgtex.ImgFilterBase
// (not served): the beauty filter's grind (smoothing), whiten and ruddy ratios, kept as set.
package com.ksyun.media.streamer.filter.imgtex;

public class ImgFilterBase {

    private float mGrindRatio = 0.5f;
    private float mWhitenRatio = 0.5f;
    private float mRuddyRatio = 0.5f;

    public boolean isGrindRatioSupported() {
        return true;
    }

    public boolean isWhitenRatioSupported() {
        return true;
    }

    public boolean isRuddyRatioSupported() {
        return true;
    }

    public float getGrindRatio() {
        return mGrindRatio;
    }

    public void setGrindRatio(float ratio) {
        mGrindRatio = ratio;
    }

    public float getWhitenRatio() {
        return mWhitenRatio;
    }

    public void setWhitenRatio(float ratio) {
        mWhitenRatio = ratio;
    }

    public float getRuddyRatio() {
        return mRuddyRatio;
    }

    public void setRuddyRatio(float ratio) {
        mRuddyRatio = ratio;
    }
}
