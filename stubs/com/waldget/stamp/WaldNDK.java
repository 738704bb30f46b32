/* Replacement for the stamp library's WaldNDK (not served here), which builds the app's page urls in
 * native code: these are built plainly. Not configured, it takes the web url and folder from the
 * "app.web.url" and "app.folder" settings, as AppConfig does. */
package com.waldget.stamp;

public class WaldNDK {

    private String titleUrl = System.getProperty("app.web.url", "http://localhost:8480");
    private String folderName = System.getProperty("app.folder", "app");
    private String version;

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The page with its query, such as "notice.php?pid=", completed with the site code and uid. */
    public String getUrlFromUrl(String pageWithQuery, String siteCode, String uid) {
        String url = titleUrl + "/" + folderName + "/" + pageWithQuery + siteCode + "&uid=" + uid;
        return version == null ? url : url + "&ver=" + version;
    }

    public String getMainURL(String siteCode, String uid, String mainParam) {
        return getUrlFromUrl("main.php?pid=", siteCode, uid) + "&" + mainParam;
    }

    public String getUserLoginUrl(String siteCode) {
        return titleUrl + "/" + folderName + "/user_login.php?pid=" + siteCode;
    }

    public String getUserAgreeUrl(String siteCode) {
        return titleUrl + "/" + folderName + "/user_agree.php?pid=" + siteCode;
    }
}
