/*
 * Holds per-weekday LLI values, a today value and a date string, all as public fields.
 */
package jp.co.norvazo.cal.w770.model;

public class WeeklyLLI {
    public String dateTime;
    public int todayLLI;
    public int sundayLLI;
    public int mondayLLI;
    public int tuesdayLLI;
    public int wednesdayLLI;
    public int thursdayLLI;
    public int fridayLLI;
    public int saturdayLLI;

    /**
     * Maps 1 to Sunday through 7 to Saturday, the same numbering as Calendar.DAY_OF_WEEK. Any
     * other value returns 0; dateTime and todayLLI are not read here.
     */
    public int getAverageLLIWeek(int day) {
        int value = 0;
        switch (day) {
            case 1:
                value = sundayLLI;
                break;
            case 2:
                value = mondayLLI;
                break;
            case 3:
                value = tuesdayLLI;
                break;
            case 4:
                value = wednesdayLLI;
                break;
            case 5:
                value = thursdayLLI;
                break;
            case 6:
                value = fridayLLI;
                break;
            case 7:
                value = saturdayLLI;
                break;
        }
        return value;
    }
}
