/*
 * Holds an error result: status, code, msg and msg_en texts, and an isNetFail flag that starts
 * false.
 */
package com.briteren.curatopad.bean;

/**
 * 错误实体类
 */

public class ErrorBean {
    public boolean status;
    public int code;
    public String msg;
    public String msg_en;

    public boolean isNetFail = false;
}
