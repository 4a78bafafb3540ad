package eco.divan.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034168;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165280;

    public static int ic_launcher_foreground = 2131165281;

    public static int ic_stat_divan = 2131165282;

    public static int splash = 2131165298;

    public static int widget_bg_cream = 2131165302;

    public static int widget_bg_maroon = 2131165303;

    public static int widget_btn_glass = 2131165304;

    public static int widget_btn_maroon = 2131165305;

    private drawable() {}
  }

  public static final class id {
    public static int me_add = 2131230829;

    public static int me_left = 2131230830;

    public static int me_root = 2131230831;

    public static int me_spent = 2131230832;

    public static int pro_debt = 2131230845;

    public static int pro_kardex = 2131230846;

    public static int pro_voucher = 2131230847;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int widget_me = 2131427374;

    public static int widget_pro = 2131427375;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;

    public static int custom_url_scheme = 2131558436;

    public static int package_name = 2131558438;

    public static int title_activity_main = 2131558441;

    public static int widget_me = 2131558442;

    public static int widget_me_desc = 2131558443;

    public static int widget_pro = 2131558444;

    public static int widget_pro_desc = 2131558445;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;

    public static int AppTheme_NoActionBar = 2131623942;

    public static int AppTheme_NoActionBarLaunch = 2131623943;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131755008;

    public static int data_extraction_rules = 2131755009;

    public static int file_paths = 2131755010;

    public static int widget_me_info = 2131755011;

    public static int widget_pro_info = 2131755012;

    private xml() {}
  }
}
