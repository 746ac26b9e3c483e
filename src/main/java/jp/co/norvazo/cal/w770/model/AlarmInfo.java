/*
 * Holds one alarm setting and moves it to and from a JSONObject by reflection. Each JSON key is a
 * field name, so getJson and instanceFromJson round-trip only while the declared fields and the
 * keys match. getEnableString turns the seven day flags into a display string built from app
 * resources. isSameSetting compares two alarms through that string plus the time fields.
 */
package jp.co.norvazo.cal.w770.model;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.norvazo.cal.w770.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目覚まし設定情報
 */
public class AlarmInfo {

    public int alarmId;        // 目覚ましID
    public int masterOnOff;    // 0：OFF、1：ON
    public int hour;        // 時
    public int minute;        // 分
    public int ampm;        // 0：AM、1：PM
    public boolean enableMonday;        // 月～日 0：無効、1：有効
    public boolean enableTuesday;        // 月～日 0：無効、1：有効
    public boolean enableWednesday;        // 月～日 0：無効、1：有効
    public boolean enableThursday;        // 月～日 0：無効、1：有効
    public boolean enableFriday;        // 月～日 0：無効、1：有効
    public boolean enableSaturday;        // 月～日 0：無効、1：有効
    public boolean enableSunday;        // 月～日 0：無効、1：有効

    /**
     * Writes every declared field under its own name, so renaming a field changes its JSON key. A
     * failure on one field is printed and skipped, and the remaining fields are still written.
     */
    public JSONObject getJson() {
        JSONObject obj = new JSONObject();
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                obj.put(field.getName(), field.get(this));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Starts from a default AlarmInfo and copies only keys that match a declared int or boolean
     * field. A key with no such field raises NoSuchFieldException, which is printed and skipped.
     * Fields with no key keep their defaults, 0 or false.
     */
    public static AlarmInfo instanceFromJson(JSONObject jsonObject) {
        AlarmInfo info = new AlarmInfo();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                Field field = info.getClass().getDeclaredField(key);
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(info, (Integer) jsonObject.get(key));
                } else if (type == boolean.class) {
                    field.setBoolean(info, (Boolean) jsonObject.get(key));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Collects the enabled day names in Monday-to-Sunday order, then swaps common sets for a
     * single word. With no day enabled it returns an empty string.
     */
    public String getEnableString(Context context){
        StringBuilder enabledString = new StringBuilder();
        List<String> enabledList = new ArrayList<>();
        if (enableMonday){
            enabledList.add(context.getResources().getString(R.string.alarm_monday));
        }

        if (enableTuesday){
            enabledList.add(context.getResources().getString(R.string.alarm_tuesday));
        }

        if (enableWednesday){
            enabledList.add(context.getResources().getString(R.string.alarm_wednesday));
        }

        if (enableThursday){
            enabledList.add(context.getResources().getString(R.string.alarm_thursday));
        }

        if (enableFriday){
            enabledList.add(context.getResources().getString(R.string.alarm_friday));
        }

        if (enableSaturday){
            enabledList.add(context.getResources().getString(R.string.alarm_saturday));
        }

        if (enableSunday){
            enabledList.add(context.getResources().getString(R.string.alarm_sunday));
        }

        // All seven flags give the everyday word. Five names without Saturday or Sunday can only
        // be Monday to Friday, which gives the weekday word. Exactly Saturday and Sunday give the
        // weekend word.
        if (enabledList.size() == 7){
            enabledString.append(context.getResources().getString(R.string.alarm_everyday));
        } else if (enabledList.size() == 5 && !enableSaturday && !enableSunday){
            enabledString.append(context.getResources().getString(R.string.alarm_weekday));
        } else if (enabledList.size() == 2 && enableSaturday && enableSunday){
            enabledString.append(context.getResources().getString(R.string.alarm_weekend));
        } else {
            // Any other set is joined with commas, with a line break before the fifth name and
            // after its comma. For example, Monday to Thursday plus Saturday give four names and a
            // comma, then the break, then the Saturday name.
            String separator = "";
            int i = 0;
            for (String s : enabledList){
                enabledString.append(separator);
                i++;
                // 5番目の曜日の前で改行
                if (i == 5) {
                    enabledString.append("\n");
                }
                enabledString.append(s);
                separator = ",";
            }

        }
        return enabledString.toString();
    }

    /**
     * When this alarm's masterOnOff is 0, only the two master values are compared, because &&
     * binds tighter than ||. Otherwise the day strings, AM/PM, hour and minute must all match too.
     * The context is needed to build the day strings.
     */
    public boolean isSameSetting(AlarmInfo info, Context context){
         return masterOnOff == info.masterOnOff &&
                (masterOnOff == 0 ||
                getEnableString(context).equals(info.getEnableString(context)) &&
                ampm == info.ampm &&
                hour == info.hour &&
                minute == info.minute);
    }
}
