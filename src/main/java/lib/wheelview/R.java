package lib.wheelview;

public final class R {
  public static final class id {
    public static final int tv_day;
    public static final int tv_hour;
    public static final int tv_minute;
    public static final int tv_month;
    public static final int tv_second;
    public static final int tv_year;
    public static final int wv_day;
    public static final int wv_hour;
    public static final int wv_minute;
    public static final int wv_month;
    public static final int wv_second;
    public static final int wv_year;
    static {
      tv_day = 0x7f0e00f9;
      tv_hour = 0x7f0e03c3;
      tv_minute = 0x7f0e03c5;
      tv_month = 0x7f0e00fa;
      tv_second = 0x7f0e03c7;
      tv_year = 0x7f0e03bf;
      wv_day = 0x7f0e03c1;
      wv_hour = 0x7f0e03c2;
      wv_minute = 0x7f0e03c4;
      wv_month = 0x7f0e03c0;
      wv_second = 0x7f0e03c6;
      wv_year = 0x7f0e03be;
    }
  }
  public static final class string {
    public static final int app_name = 0x7f08010e;
  }
  public static final class layout {
    public static final int layout_timepickwheelview;
    static {
      layout_timepickwheelview = 0x7f04016c;
    }
  }
}
