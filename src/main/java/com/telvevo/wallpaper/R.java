package com.telvevo.wallpaper;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    private color() {}
  }

  public static final class drawable {
    public static int offer_card_bg = 2131165408;

    public static int offer_logo_bg = 2131165409;

    public static int widget_glass_bg = 2131165413;

    public static int widget_offer_pill_bg = 2131165414;

    private drawable() {}
  }

  public static final class id {
    public static int alertsNote = 2131230789;

    public static int btnPinWidget = 2131230809;

    public static int btnPreview = 2131230810;

    public static int btnSetWallpaper = 2131230811;

    public static int btnStudioMode = 2131230812;

    public static int detailAddress = 2131230855;

    public static int detailCoupon = 2131230856;

    public static int detailCouponBox = 2131230857;

    public static int detailHours = 2131230858;

    public static int detailLogo = 2131230859;

    public static int detailName = 2131230860;

    public static int detailPhone = 2131230861;

    public static int detailPhoto = 2131230862;

    public static int detailReward = 2131230863;

    public static int detailText = 2131230864;

    public static int detailVideo = 2131230865;

    public static int img0 = 2131230930;

    public static int img1 = 2131230931;

    public static int img2 = 2131230932;

    public static int img3 = 2131230933;

    public static int img4 = 2131230934;

    public static int name0 = 2131231012;

    public static int name1 = 2131231013;

    public static int name2 = 2131231014;

    public static int name3 = 2131231015;

    public static int name4 = 2131231016;

    public static int offerCoupon = 2131231032;

    public static int offerLogo = 2131231033;

    public static int offerName = 2131231034;

    public static int offerText = 2131231035;

    public static int offer_more = 2131231036;

    public static int offer_title = 2131231037;

    public static int offersHint = 2131231038;

    public static int offersList = 2131231039;

    public static int offersTitle = 2131231040;

    public static int row0 = 2131231085;

    public static int row1 = 2131231086;

    public static int row2 = 2131231087;

    public static int row3 = 2131231088;

    public static int row4 = 2131231089;

    public static int studioModeHint = 2131231144;

    public static int text0 = 2131231162;

    public static int text1 = 2131231163;

    public static int text2 = 2131231164;

    public static int text3 = 2131231165;

    public static int text4 = 2131231166;

    public static int widgetCity = 2131231209;

    public static int widgetCond = 2131231210;

    public static int widgetOfferCta = 2131231211;

    public static int widgetOfferText = 2131231212;

    public static int widgetOfferZone = 2131231213;

    public static int widgetRefreshBtn = 2131231214;

    public static int widgetRoot = 2131231215;

    public static int widgetTemp = 2131231216;

    public static int widgetUpdated = 2131231217;

    public static int widgetWeatherZone = 2131231218;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_offers = 2131427357;

    public static int dialog_offer_detail = 2131427374;

    public static int notification_offers = 2131427430;

    public static int offer_row = 2131427435;

    public static int widget_weather_genius = 2131427440;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int alert_channel_desc = 2131689499;

    public static int alert_channel_name = 2131689500;

    public static int alert_channel_urgent_desc = 2131689501;

    public static int alert_channel_urgent_name = 2131689502;

    public static int alerts_note = 2131689503;

    public static int app_name = 2131689505;

    public static int main_lead = 2131689548;

    public static int open_preview = 2131689633;

    public static int pin_widget = 2131689639;

    public static int set_wallpaper = 2131689644;

    public static int studio_mode_classic = 2131689648;

    public static int studio_mode_classic_desc = 2131689649;

    public static int studio_mode_lite = 2131689650;

    public static int studio_mode_lite_desc = 2131689651;

    public static int studio_mode_studio = 2131689652;

    public static int studio_mode_studio_desc = 2131689653;

    public static int wallpaper_description = 2131689654;

    public static int wallpaper_fallback_hint = 2131689655;

    public static int wallpaper_label = 2131689656;

    public static int widget_desc = 2131689657;

    public static int widget_fallback_hint = 2131689658;

    public static int widget_title = 2131689659;

    private string() {}
  }

  public static final class style {
    public static int Theme_TelveVo = 2131755553;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int wallpaper = 2131886081;

    public static int weather_genius_widget_info = 2131886082;

    private xml() {}
  }
}
