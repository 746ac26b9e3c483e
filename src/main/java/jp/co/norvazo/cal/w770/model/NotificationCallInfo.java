/*
 * Translates a stored pattern number into the buzzer and motor bytes of a call notification.
 * getPattern finds the Pattern constant with that id. getInfoFromPattern then sets buzzer and
 * motor to 0xFF, 0x00 or 0x01 for it. For example, 3 finds BUZZER0_MOTOR2, which gives buzzer 0xFF
 * and motor 0x01.
 */
package jp.co.norvazo.cal.w770.model;

public class NotificationCallInfo {

    /**
     * Equals the id of BUZZER0_MOTOR0, the pattern whose buzzer and motor are both 0xFF.
     */
    public static int CALL_INFO_NONE = 0x05;
    public int buzzer;
    public int motor;

    /**
     * Searches the six constants in order. An id with no constant, such as 6, returns null.
     */
    public static Pattern getPattern(int pattern){
        Pattern ret = null;
        for (Pattern p: Pattern.values())
        {
            if (p.getInt() == pattern){
                ret = p;
                break;
            }
        }
        return ret;
    }

    public static NotificationCallInfo getInfoFromPattern(Pattern pattern){
        NotificationCallInfo info = new NotificationCallInfo();
        switch (pattern){
            case BUZZER0_MOTOR0:
                info.buzzer = 0xFF;
                info.motor = 0xFF;
                break;
            case BUZZER0_MOTOR1:
                info.buzzer = 0xFF;
                info.motor = 0x00;
                break;
            case BUZZER0_MOTOR2:
                info.buzzer = 0xFF;
                info.motor = 0x01;
                break;
            case BUZZER1_MOTOR0:
                info.buzzer = 0x00;
                info.motor = 0xFF;
                break;
            case BUZZER1_MOTOR1:
                info.buzzer = 0x00;
                info.motor = 0x00;
                break;
            case BUZZER1_MOTOR2:
                info.buzzer = 0x00;
                info.motor = 0x01;
                break;
        }
        return info;
    }

    /**
     * 長時間使用警告通知パターンEnum<br>
     * <pre>
     * buzzer,motor<br>
     * 0xFF : 鳴らさない<br>
     * 0x00 : 最初の一回のみ鳴らす<br>
     * 0x01 : 継続して5秒間鳴らす<br>
     * </pre>
     */
    public enum Pattern {
        /** 0x00, 0x00*/
        BUZZER1_MOTOR1(0x00000000),
        /** 0x00, 0xFF*/
        BUZZER1_MOTOR0(0x00000001),
        /** 0xFF, 0x00*/
        BUZZER0_MOTOR1(0x00000002),
        /** 0xFF, 0x01*/
        BUZZER0_MOTOR2(0x00000003),
        /** 0x00, 0x01*/
        BUZZER1_MOTOR2(0x00000004),
        /** 0xFF, 0xFF*/
        BUZZER0_MOTOR0(0x00000005),
        ;
        private final int id;

        Pattern(final int widgetId){
            id = widgetId;
        }

        public int getInt(){
            return id;
        }
    }
}
