/*
 * Holds version update data: status, a noUpdateNoPlay flag, version code and name, title, content
 * text and a download URL.
 */
package com.briteren.curatopad.bean.update;

/**
 * 版本更新
 */

public class UpdateBean {

    public boolean status;

    public boolean noUpdateNoPlay;
    public int version_code;
    public String version_name;
    public String title;
    public String content;
    public String download_url;
}
