/*
 * Carries a status code together with a WorldTimeDB version string and its download URL.
 */
package jp.co.norvazo.cal.w770.webapi;

public class GetWtdbResult {

    public int status;
    public String wtdbVersion;
    public String wtdbUrl;
}
