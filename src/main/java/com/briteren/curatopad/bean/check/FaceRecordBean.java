/*
 * Mirrors a face check-in response: a status flag plus info, which pairs the user's id and name
 * with attendance data for on and off duty, including per-duty status ints and a numeric
 * record_time.
 */
package com.briteren.curatopad.bean.check;

/**
 * 人脸打卡成功信息
 */

public class FaceRecordBean {

    public boolean status;
    public FaceRecord info;

    public static class FaceRecord {

        public FaceRecordUserInfo user_info;
        public FaceRecordInfo attendance_info;
    }

    public static class FaceRecordUserInfo {

        public String id;
        public String name;
    }

    public static class FaceRecordInfo {

        // 上班时间
        public String onDuty;
        // 下班时间
        public String offDuty;
        // 上班状态
        public int onInfo;
        // 下班状态
        public int offInfo;
        // 打卡时间
        public long record_time;
    }
}
