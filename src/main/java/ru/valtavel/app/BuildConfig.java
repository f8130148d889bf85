package ru.valtavel.app;

public final class BuildConfig {
  public static final boolean ENABLE_UPDATE_CHECKER = true;
  public static final boolean STORE_BUILD = false;
  public static final String IAP_PRODUCT_PRO = "pro_url";
  public static final String LICENSE_HMAC_KEY = "LICENSE_HMAC_KEY_PLACEHOLDER";
  public static final String RUSTORE_CONSOLE_APP_ID = "";
  public static final int VK_AD_SLOT_ID = 0;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.valtavel.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.3.9";
}
