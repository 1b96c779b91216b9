package com.evtaria.noryokudo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ai_indigo = 0x7f06001b;

    public static int ic_launcher_background = 0x7f06006a;

    public static int ink = 0x7f06006b;

    public static int vermillion = 0x7f060092;

    public static int washi = 0x7f060093;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001e;

    public static int channel_reminders = 0x7f0f0027;

    public static int channel_reminders_desc = 0x7f0f0028;
  }

  public static final class style {
    private style() {}

    public static int Theme_Noryokudo = 0x7f10012f;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f120001;

    public static int due_widget_info = 0x7f120002;

    public static int file_paths = 0x7f120003;
  }
}
