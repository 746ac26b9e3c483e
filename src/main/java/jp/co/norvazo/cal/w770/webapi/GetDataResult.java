/*
 * Holds a data query result: a hit count, a status code and three lists of LLIValue readings.
 */
package jp.co.norvazo.cal.w770.webapi;

import java.util.List;

import jp.co.norvazo.cal.w770.model.LLIValue;

public class GetDataResult {
    public int hit;
    public int status;
    public List<LLIValue> lliValues;
    public List<LLIValue> lliValuesHour;
    public List<LLIValue> lliValuesDay;
}
