/*
 * Constants read once when the class loads. The server addresses and folder come from system
 * properties at that moment, so a property set later has no effect. SITE_CODE and VERSION end up
 * as the pid and ver of page queries.
 */
package app.core.common.base;

/**
 * The app's web addresses and codes. The server address is a setting: the "app.web.url" and
 * "app.sub.web.url" system properties, which point at this machine unless a run sets them.
 */
public class AppConfig {

    public static final String WEB_URL = System.getProperty("app.web.url", "http://localhost:8480");
    public static final String SUB_WEB_URL = System.getProperty("app.sub.web.url", "http://127.0.0.1:8480");
    public static final String FOLDER_NAME = System.getProperty("app.folder", "app");
    public static final String SITE_CODE = "A001";
    public static final String VERSION = "1.0.8";
    public static final String MAIN_PARAM = "device=android";
}
