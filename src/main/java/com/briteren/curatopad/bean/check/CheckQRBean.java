/*
 * Mirrors a QR-scan result: info pairs a user's id and name with attendance data holding onInfo
 * and offInfo ints and onDuty, offDuty and record_time strings.
 */
package com.briteren.curatopad.bean.check;

/**
 * 二维码扫描结果
 */

public class CheckQRBean {

    public CheckQR info;

    public static class CheckQR {

        public QRUser user_info;
        public QRAttendance attendance_info;
    }

    public static class QRUser {

        public String id;
        public String name;
    }

    public static class QRAttendance {

        public int onInfo;
        public int offInfo;
        public String onDuty;
        public String offDuty;
        /**
         * record_time is a String here, whereas FaceRecordBean.FaceRecordInfo stores it as a long.
         */
        public String record_time;
    }
}
