package lib.viewpager;

public final class R {
  public static final class id {
    public static final int cbLoopViewPager;
    public static final int cb_item_tag;
    public static final int horizontal = 0x7f0e0056;
    public static final int loPageTurningPoint;
    public static final int vertical = 0x7f0e0057;
    static {
      cbLoopViewPager = 0x7f0e03d7;
      cb_item_tag = 0x7f0e0004;
      loPageTurningPoint = 0x7f0e03d8;
    }
  }
  public static final class attr {
    public static final int CB_orientation = 0x7f010135;
    public static final int DV_orientation = 0x7f01016b;
    public static final int canLoop = 0x7f010134;
  }
  public static final class layout {
    public static final int lib_banner_include_viewpager;
    static {
      lib_banner_include_viewpager = 0x7f040172;
    }
  }
  public static final class styleable {
    public static final int[] ConvenientBanner;
    public static final int ConvenientBanner_CB_orientation;
    public static final int ConvenientBanner_canLoop;
    public static final int[] LibViewpager;
    public static final int LibViewpager_DV_orientation;
    static {
      ConvenientBanner_CB_orientation = 0x00000001;
      ConvenientBanner_canLoop = 0x00000000;
      LibViewpager_DV_orientation = 0x00000000;
      int[] convenientBannerAttrs = new int[2];
      convenientBannerAttrs[0] = 2130772276;
      convenientBannerAttrs[1] = 2130772277;
      ConvenientBanner = convenientBannerAttrs;
      int[] libViewpagerAttrs = new int[1];
      libViewpagerAttrs[0] = 2130772331;
      LibViewpager = libViewpagerAttrs;
    }
  }
}
