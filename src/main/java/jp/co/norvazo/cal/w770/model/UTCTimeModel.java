/*
 * Builds UTC-offset descriptions for the watch: a sign flag, whole hours and minutes, a "+HH:MM"
 * or "-HH:MM" string and a signed float in hours. getUTCTimeWithTimeZoneId derives the current
 * offset from the application's time zone change list, falling back to the platform TimeZone.
 * getUTCTimeWithUTCTimeString parses an existing offset string, and getList enumerates every
 * quarter-hour offset from -12 to +14. The factories store hours and minutes as magnitudes and
 * carry the sign in isPlus, the string and the float.
 */
package jp.co.norvazo.cal.w770.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.WatchAppApplication;

public class UTCTimeModel {
    private String UTCTimeString;
    private float UTCTimeFloat;
    private boolean isPlus;
    private int hours;
    private int minutes;
    private boolean isInDaylightTime;
    /**
     * Static, so it is shared by all instances and replaced with the application's list on each
     * getUTCTimeWithTimeZoneId call.
     */
    private static ArrayList<TimeZoneData> timeZoneDatas;

    public String getUTCTimeString() {
        return UTCTimeString;
    }

    public void setUTCTimeString(String UTCTimeString) {
        this.UTCTimeString = UTCTimeString;
    }

    public float getUTCTimeFloat() {
        return UTCTimeFloat;
    }

    public void setUTCTimeFloat(float UTCTimeFloat) {
        this.UTCTimeFloat = UTCTimeFloat;
    }

    public boolean getIsPlus() {
        return isPlus;
    }

    public void setIsPlus(boolean isPlus) {
        this.isPlus = isPlus;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public boolean getIsInDaylightTime() {
        return isInDaylightTime;
    }

    public void setIsInDaylightTime(boolean isInDaylightTime) {
        this.isInDaylightTime = isInDaylightTime;
    }

    /**
     * A matching entry whose change time has passed sets the result. Among matching entries still
     * in the future, the nearest one is used only while no passed entry has been seen. When
     * several passed entries match, the last one in list order wins, because each overwrites the
     * previous.
     */
    public static UTCTimeModel getUTCTimeWithTimeZoneId(String timeZoneId) {
        UTCTimeModel UTCZone = new UTCTimeModel();
        int tempOffsetSec = 0;
        // longestflag records that any matching entry set the offset; longesttimeInMillis holds
        // the smallest gap to an upcoming change so far, with 0 meaning none yet.
        boolean longestflag = false;
        long longesttimeInMillis = 0;
        boolean isFixedTime = false;

        if (WatchAppApplication.checkReadTimeZoneDB()) {
            WatchAppApplication.readTimeZoneDB();
        }
        timeZoneDatas = WatchAppApplication.getTimeZoneDataList();

        // set UTC time zone
        TimeZone defaultTZ = TimeZone.getDefault();
        // Calendars created while the default is UTC keep UTC as their zone after the default is
        // restored. Each entry's change date and time are therefore read as UTC; without this they
        // would be read in the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        // current time in UTC.
        Calendar utcC = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        long utctimeInMillis = utcC.getTimeInMillis();

        // back to default time zone
        TimeZone.setDefault(defaultTZ);

        for (TimeZoneData tzd : timeZoneDatas) {
            // check same time zone.
            if (timeZoneId.equals(tzd.timeZoneId)) {
                c.set(Calendar.YEAR, Integer.parseInt(tzd.chgYear));
                c.set(Calendar.MONTH, Integer.parseInt(tzd.chgMonth) - 1);
                c.set(Calendar.DATE, Integer.parseInt(tzd.chgDay));
                // chgTime must be "H:M:S". Fewer parts throw ArrayIndexOutOfBoundsException, and
                // non-numeric parts throw NumberFormatException.
                String[] strTime = tzd.chgTime.split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTime[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(strTime[1]));
                c.set(Calendar.SECOND, Integer.parseInt(strTime[2]));
                long timeInMillis = c.getTimeInMillis();
                if (timeInMillis <= utctimeInMillis) {
                    // passed change time.
                    tempOffsetSec = tzd.utcOffsetSec / 60;
                    UTCZone.setIsInDaylightTime(tzd.isdst == 1);
                    longestflag = true;
                    isFixedTime = true;
                } else if (utctimeInMillis < timeInMillis && !isFixedTime && (longesttimeInMillis == 0 || longesttimeInMillis >= timeInMillis - utctimeInMillis)) {
                    // no change passed yet: use the nearest upcoming change.
                    longesttimeInMillis = timeInMillis - utctimeInMillis;
                    tempOffsetSec = tzd.utcOffsetSec / 60;
                    UTCZone.setIsInDaylightTime(tzd.isdst == 1);
                    longestflag = true;
                }
            }
        }
        if (!longestflag) {
            // The time zone is not in the database: use the system's time zone information.
            tempOffsetSec = TimeZone.getTimeZone(timeZoneId).getOffset(new Date().getTime()) / 60 / 1000;
            TimeZone tz = TimeZone.getTimeZone(timeZoneId);
            UTCZone.setIsInDaylightTime(tz.useDaylightTime() && tz.inDaylightTime(new Date()));
        }
        UTCZone.setIsPlus(tempOffsetSec >= 0);
        // The sign is stripped so / and % give positive parts: -330 becomes 330, hours 5, minutes
        // 30, string "-05:30", float -5.5.
        tempOffsetSec *= UTCZone.getIsPlus() ? 1 : -1;
        int hours = tempOffsetSec / 60;
        int minutes = tempOffsetSec % 60;
        UTCZone.setUTCTimeString(String.format(Locale.US, "%s%02d:%02d", UTCZone.getIsPlus() ? "+" : "-", hours, minutes));
        UTCZone.setUTCTimeFloat((UTCZone.getIsPlus() ? +1 : -1) * (hours + minutes / 60.0f));
        UTCZone.setHours(hours);
        UTCZone.setMinutes(minutes);
        Log.d("UTCTWithTimeZone", UTCZone.getUTCTimeString());

        return UTCZone;
    }

    /**
     * Expects "±HH:MM": index 0 is the sign, and any character other than '+' counts as minus;
     * indexes 1–2 are hours, 3 is skipped, and 4 onward is minutes. "-09:30" gives -9.5, hours 9,
     * minutes 30, isPlus false.
     */
    public static UTCTimeModel getUTCTimeWithUTCTimeString(String utcTimeString) {
        UTCTimeModel UTCZone = new UTCTimeModel();
        UTCZone.setUTCTimeString(utcTimeString);
        float utcTimeF = UTCZone.getUTCTimeString().charAt(0) == '+' ? +1 : -1;
        float utcHour = Float.valueOf(UTCZone.getUTCTimeString().substring(1, 3));
        float utcMin = Float.valueOf(UTCZone.getUTCTimeString().substring(4));
        UTCZone.setUTCTimeFloat((utcHour + utcMin / 60) * utcTimeF);
        UTCZone.setHours((int) utcHour);
        UTCZone.setMinutes((int) utcMin);
        UTCZone.setIsPlus(0 < utcTimeF);
        return UTCZone;
    }

    public static ArrayList<UTCTimeModel> getList() {
        ArrayList<UTCTimeModel> UTCZones = new ArrayList<>();
        // 0.25 is exact in binary, so the float steps land exactly on each quarter hour, giving
        // 105 entries from -12 through +14.
        for (float f = -12; f <= 14; f += 0.25) {
            // The hour truncates toward zero, and minutes are the remainder times 60: -3.75 gives
            // "-3" and 45, and 5.5 gives "5" and 30.
            String curHour = String.valueOf((int) (0 <= f ? Math.floor(f) : Math.ceil(f)));
            String curMin = String.valueOf((int) ((Math.abs(f - Float.valueOf(curHour)) * 60)));
            if (f <= -10) {
                // already two digits with sign.
            } else if (-10 < f && f <= -1) {
                curHour = "-0" + curHour.charAt(1);
            } else if (-1 < f && f < 0) {
                curHour = "-0" + curHour.charAt(0);
            } else if (0 <= f && f < 10) {
                curHour = "+0" + curHour;
            } else {
                curHour = "+" + curHour;
            }
            curMin = curMin.length() == 1 ? "0" + curMin : curMin;
            UTCTimeModel UTCZone = new UTCTimeModel();
            UTCZone.setUTCTimeFloat(f);
            UTCZone.setUTCTimeString(curHour + ":" + curMin);
            UTCZone.setIsPlus(0 <= f);
            UTCZone.setHours(Math.abs(Integer.valueOf(curHour)));
            UTCZone.setMinutes(Integer.valueOf(curMin));
            UTCZones.add(UTCZone);
        }
        return UTCZones;
    }
}
