package it.fentevel.app;

public final class R {
  private R() {}
  public static final class drawable{public static int ic_news=2130771968;private drawable(){}}
  public static final class id{public static int cover_path=2130837504;private id(){}}
  public static final class mipmap{public static int ic_launcher=2130903040;private mipmap(){}}
  public static final class style{public static int AppTheme=2130968576;private style(){}}
}
