/*
 * Static date helpers that work in the default time zone and build a new SimpleDateFormat on every
 * call. They format epoch milliseconds, map weekdays onto a Monday-first 1 to 7 scale, parse a
 * compact timestamp and classify a date against today's local midnight.
 */
package cn.mellator.hicar.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    public static String getDateTimeFromDay(long time){
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(new Date(time));
    }

    public static String getFormatDate(long time,String format){
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat(format);
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * 获取星期。
     * @return 1、2、3、4、5、6、7
     */
    public static String getWeekDay(long time){
        Date date = new Date(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int week = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1. Sunday therefore becomes "7", and every other day shifts
        // down by one: Monday (2) gives "1" and Saturday (7) gives "6".
        if(week==1){
            return "7";
        }
        return String.valueOf(week-1);
    }

    /**
     * 根据时间字符串转换为毫秒数值
     */
    public static Long timeStrToSecond(String time) {
        // Stays -1 when parsing fails, including a null or malformed string. The result is epoch
        // milliseconds in the local zone.
        long startTime=-1;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss");
            startTime = simpleDateFormat.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * 判断日期是否为当天或者昨天
     * @return 当天（-1），昨天（0）,其他（1）
     */
    public static int isYesterday(Date date,Date nowTime) {
        Date today = null;
        // A null nowTime means the current time is used.
        if(nowTime==null){
            today=new Date();
        }else {
            today=nowTime;
        }
        Date todayStart = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayText = simpleDateFormat.format(today);
        try {
            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day, leaving local
            // midnight of the reference day.
            todayStart = simpleDateFormat.parse(todayText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 与当天零点比较：早于零点一天内为昨天，不早于零点为当天
        if ((todayStart.getTime() - date.getTime()) > 0 && (todayStart.getTime() - date.getTime()) <= 86400000) {
            return 0;
        } else if ((todayStart.getTime() - date.getTime()) <= 0) {
            return -1;
        } else {
            return 1;
        }
    }

}
