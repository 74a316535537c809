package net.calraro.app;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int client_source = 0x7f0c0023;
    public static int client_version = 0x7f0c0024;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0d0005;
  }
}
