package ru.velvirel.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "0.3.61";
  public static final String VPN_TUN_STACK = "gvisor";
}
