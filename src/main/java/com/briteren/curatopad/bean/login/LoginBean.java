/*
 * Mirrors a login response: status, token, a company id inside info, an is_clock_in int and a
 * heartbeat_time string.
 */
package com.briteren.curatopad.bean.login;

/**
 * 登录返回参数
 */

public class LoginBean {

    public boolean status;
    /**
     * 登录标识
     */
    public String token;
    /**
     * 公司信息
     */
    public LoginInfo info;
    public int is_clock_in;
    public String heartbeat_time;

    public static class LoginInfo {
        public String company_id;
    }
}
