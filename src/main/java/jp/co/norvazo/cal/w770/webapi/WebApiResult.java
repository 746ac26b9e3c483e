/*
 * Pairs a status code with a response JSON string, both set through the constructor.
 */
package jp.co.norvazo.cal.w770.webapi;

public class WebApiResult {
    public WebApiResult(int sc, String rj) {
        statusCode = sc;
        responseJson = rj;
    }
    public int statusCode;
    public String responseJson;
}
