package com.elvevia.app;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int img_brand_logo = 2131165298;
    public static int img_hero_art = 2131165299;
    public static int img_icon_buddy = 2131165300;
    public static int img_icon_clock = 2131165301;
    public static int img_icon_heart = 2131165302;
    public static int img_icon_hint = 2131165303;
    public static int img_icon_path = 2131165304;
    public static int img_icon_photo = 2131165305;
    public static int img_icon_plan = 2131165306;
    public static int img_icon_privacy = 2131165307;
    public static int img_icon_report = 2131165308;
    public static int img_icon_shield = 2131165309;
    public static int img_icon_video = 2131165310;
    public static int img_icon_wrong = 2131165311;
    public static int img_path_art = 2131165312;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }
}
