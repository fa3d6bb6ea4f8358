/*
 * Time helpers: formatting a timestamp as a date, turning an elapsed time in milliseconds into a
 * short relative label, and day-length constants.
 */
package im.yixin.gamesdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YXTimeUtil {

    // 一天的毫秒数
    public static long ONE_DAY_OF_MSECS = 24 * 60 * 60 * 1000;
    // 一天的秒数
    public static long ONE_DAY_OF_SECS = 24 * 60 * 60;
    /**
     * 按yyyy-MM-dd格式化时间
     */
    public static String format(long time){
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(time));
    }

    /**
     * 时间转换显示
     */
    public static String getTimeShowString(long time) {
        String mTime = "";
        // time is a duration in milliseconds, and anything up to and including one day gives "刚刚".
        // Whole days are counted: 3 days gives "3天前", 45 days gives 45/30, "1月前", and 800 days
        // gives 800/365, "2年前".
        if(time > 0 && time > ONE_DAY_OF_MSECS){
            long day = time / ONE_DAY_OF_MSECS;
            if(day >= 1 && day <= 30) {
                mTime = day + "天前";
            } else if(day > 30 && day <= 365){
                mTime = day / 30 + "月前";
            } else if(day > 365){
                mTime = day / 365 + "年前";
            }
        } else {
            mTime = "刚刚";
        }
        return mTime;
    }

    public static long getSecsOfDays(int days){
        return ONE_DAY_OF_SECS*days;
    }
}
