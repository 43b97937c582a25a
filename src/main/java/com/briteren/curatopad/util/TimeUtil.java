/*
 * Collects small helpers: formatting and parsing times with Locale.CHINA in a fixed GMT+8 zone, a
 * 300 ms click debounce kept in static state, an MD5 hex digest, a camera check, a Chinese-locale
 * check, a time-window test and a byte-size formatter. parseTime feeds isInTimeRange. The
 * formatters return an empty string on failure, and parseTime returns 0, instead of throwing.
 */
package com.briteren.curatopad.util;

import android.hardware.Camera;
import android.os.Build;
import android.os.LocaleList;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    private static long lastClickTime;

    public static String formatCurrentTime(String pattern) {
        String time = "";
        try {
            long currentTime = System.currentTimeMillis();
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads; the zone is fixed to GMT+8 whatever the device setting, and an
            // invalid pattern is caught, printed and yields an empty string.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            time = format.format(currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static int getCalendarField(int field) {
        // Unlike the formatters, this uses the device's default time zone, so
        // getCalendarField(Calendar.HOUR_OF_DAY) can differ from an "HH" value formatted in GMT+8.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        return instance.get(field);
    }

    public static String formatTimestamp(long timestamp, String pattern) {
        String time = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The timestamp is taken as seconds and scaled to milliseconds: 90 becomes 90000,
            // which with pattern "mm:ss" formats as "01:30".
            time = format.format(1000 * timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /*
      时间格式解析
     */
    private static long parseTime(String time, String pattern) {
        long timeBack = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // Returns epoch milliseconds, or 0 when the text does not match the pattern or the
            // pattern is invalid.
            timeBack = format.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeBack;
    }

    /**
     * 防止重复点击
     *
     * @return 距上次调用不少于300毫秒时为true
     */
    public static synchronized boolean isValidClick() {
        // lastClickTime is updated even when a click is rejected, so taps every 200 ms keep being
        // rejected after the first; calls at 1000, 1200 and 1600 ms return true, false, true. The
        // method is synchronized because all threads share one timestamp.
        long time = System.currentTimeMillis();
        boolean click = true;
        if ((time - lastClickTime) < 300) {
            click = false;
        }
        lastClickTime = time;
        return click;
    }

    /**
     * Md5
     *
     * @param plainText 文本
     * @return 十六进制MD5串，出错时为空串
     */
    public static String md5(String plainText) {
        String result = "";
        // Uses the same algorithm as StringUtil.md5, but any exception, not only a missing
        // algorithm or encoding, yields the empty string.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes("UTF-8"));
            byte b[] = md.digest();
            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                if (Integer.toHexString(b[offset] & 0XFF).length() == 1) {
                    buf.append("0").append(Integer.toHexString(0xFF & b[offset]));
                } else {
                    buf.append(Integer.toHexString(0xFF & b[offset]));
                }
            }
            result = buf.toString();
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * 是否有摄像头
     *
     * @return 有摄像头时为true
     */
    public static boolean hasCamera() {
        // Counts cameras through the legacy android.hardware.Camera API; a count of zero gives
        // false.
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否是中文环境
     *
     * @return 中文环境时为true
     */
    public static boolean isChineseLocale() {
        Locale defaultLocale;
        // From Android N the user's first preferred locale is read from LocaleList, and older
        // versions use Locale.getDefault. Only the language is compared with "zh", so a Chinese
        // locale counts whatever its region, Taiwan or Singapore included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            defaultLocale = LocaleList.getDefault().get(0);
        } else {
            defaultLocale = Locale.getDefault();
        }
        return Locale.CHINESE.toString().equals(defaultLocale.getLanguage());
    }

    /**
     * 当前时间是否在时间段内
     *
     * @param startTime 开始时间 yyyy-MM-dd HH:mm:ss
     * @param endTime   结束时间 yyyy-MM-dd HH:mm:ss
     * @return 在时间段内时为true
     */
    public static boolean isInTimeRange(String startTime, String endTime) {
        long currentTime = System.currentTimeMillis();
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Both bounds are exclusive. An unparsable start becomes 0, which every current time
        // exceeds; an unparsable end becomes 0, which makes the result false.
        return (currentTime > parseTime(startTime, pattern) && currentTime < parseTime(endTime, pattern));
    }

    /**
     * 文件大小格式化
     *
     * @param size 字节数
     * @return 带单位的大小
     */
    public static String formatFileSize(long size) {
        // Negative sizes are treated as 0 and print "0bytes".
        if (size < 0) {
            size = 0;
        }
        // The "####.00" pattern always shows two decimals: 1536 bytes is 1.5 KB and prints
        // "1.50KB", while 512 stays "512bytes" with no space.
        DecimalFormat df = new DecimalFormat("####.00");
        if (size < 1024) {
            return (size + "bytes");
        } else if (size < 1024 * 1024) {
            float kb = (float) size / 1024;
            return (df.format(kb) + "KB");
        } else if (size < 1024 * 1024 * 1024) {
            float tkb = (float) size / 1024;
            float mb = tkb / 1024;
            return (df.format(mb) + "MB");
        } else if (size < 1024L * 1024 * 1024 * 1024) {
            float tkb = (float) size / 1024;
            float mb = tkb / 1024;
            float gb = mb / 1024;
            return (df.format(gb) + "GB");
        } else {
            return ("size: error");
        }
    }
}
