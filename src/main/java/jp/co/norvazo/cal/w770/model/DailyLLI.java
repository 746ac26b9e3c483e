/*
 * Holds a date-time string plus twenty-four int values, one for each hour from 0 to 23. Callers
 * reach a value by hour number through reflection rather than an array. getAverageLLIHour and
 * setAverageLLIHour build the field name from the hour, so the fields must keep the
 * averageLLI<hour> naming. getTestData returns an instance filled with random values for
 * debugging.
 */
package jp.co.norvazo.cal.w770.model;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Random;

import jp.co.norvazo.cal.w770.util.Logger;

/**
 * 平均光感度レベル値
 */
public class DailyLLI {

    public String dateTime;

    public int averageLLI0;
    public int averageLLI1;
    public int averageLLI2;
    public int averageLLI3;
    public int averageLLI4;
    public int averageLLI5;
    public int averageLLI6;
    public int averageLLI7;
    public int averageLLI8;
    public int averageLLI9;
    public int averageLLI10;
    public int averageLLI11;
    public int averageLLI12;
    public int averageLLI13;
    public int averageLLI14;
    public int averageLLI15;
    public int averageLLI16;
    public int averageLLI17;
    public int averageLLI18;
    public int averageLLI19;
    public int averageLLI20;
    public int averageLLI21;
    public int averageLLI22;
    public int averageLLI23;

    /**
     * Returns -1 after logging when the hour has no matching field, for example 24 or -1. A valid
     * hour returns the stored value, which defaults to 0.
     */
    public int getAverageLLIHour(int hour){
        int value = -1;
        try {
            // Locale.US keeps %d in ASCII digits, so hour 5 always looks up averageLLI5 whatever
            // the device locale.
            Field field = getClass().getDeclaredField(String.format(Locale.US , "averageLLI%d", hour));
            value = field.getInt(this);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Logger.e(e.getMessage());
        }
        return value;
    }

    /**
     * An hour with no matching field is logged, and nothing is stored.
     */
    public void setAverageLLIHour(int hour, int lliValue){
        try {
            Field field = getClass().getDeclaredField(String.format(Locale.US, "averageLLI%d", hour));
            field.setInt(this, lliValue);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Logger.e(e.getMessage());
        }
    }




    /**
     * 平均光感度設定値取得DEBUG用
     * @param context context
     * @return DailyLLI
     */
    public static DailyLLI getTestData(Context context){
        // Each hourly value is drawn from 0 to 7 inclusive, and dateTime is left null.
        DailyLLI dailyLLIList = new DailyLLI();
        Random random = new Random();
        dailyLLIList.averageLLI0 = random.nextInt(8);
        dailyLLIList.averageLLI1 = random.nextInt(8);
        dailyLLIList.averageLLI2 = random.nextInt(8);
        dailyLLIList.averageLLI3 = random.nextInt(8);
        dailyLLIList.averageLLI4 = random.nextInt(8);
        dailyLLIList.averageLLI5 = random.nextInt(8);
        dailyLLIList.averageLLI6 = random.nextInt(8);
        dailyLLIList.averageLLI7 = random.nextInt(8);
        dailyLLIList.averageLLI8 = random.nextInt(8);
        dailyLLIList.averageLLI9 = random.nextInt(8);
        dailyLLIList.averageLLI10 = random.nextInt(8);
        dailyLLIList.averageLLI11 = random.nextInt(8);
        dailyLLIList.averageLLI12 = random.nextInt(8);
        dailyLLIList.averageLLI13 = random.nextInt(8);
        dailyLLIList.averageLLI14 = random.nextInt(8);
        dailyLLIList.averageLLI15 = random.nextInt(8);
        dailyLLIList.averageLLI16 = random.nextInt(8);
        dailyLLIList.averageLLI17 = random.nextInt(8);
        dailyLLIList.averageLLI18 = random.nextInt(8);
        dailyLLIList.averageLLI19 = random.nextInt(8);
        dailyLLIList.averageLLI20 = random.nextInt(8);
        dailyLLIList.averageLLI21 = random.nextInt(8);
        dailyLLIList.averageLLI22 = random.nextInt(8);
        dailyLLIList.averageLLI23 = random.nextInt(8);
        return dailyLLIList;
    }
}
