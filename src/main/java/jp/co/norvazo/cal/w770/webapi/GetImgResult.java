/*
 * Carries firmware image version strings, an app version, a download URL and a status code.
 */
package jp.co.norvazo.cal.w770.webapi;

public class GetImgResult {
    public String imgBaseVersion;
    public String imgNewestVersion;
    public String appVersion;
    public String url;
    public int status;
}
