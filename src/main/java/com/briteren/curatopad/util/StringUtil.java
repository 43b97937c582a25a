/*
 * Text helpers: md5 returns the lowercase hex MD5 of a string's UTF-8 bytes. abbreviate shortens a
 * string to a fixed number of display slots, where two adjacent ASCII characters share one slot
 * and any other character takes a whole slot, and it appends an ellipsis when text is cut.
 */
package com.briteren.curatopad.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符工具
 */

public class StringUtil {
    /**
     * Md5
     *
     * @param plainText 文本
     * @return 十六进制MD5串，出错时为空串
     */
    public static String md5(String plainText) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes("UTF-8"));
            byte b[] = md.digest();
            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                // Each digest byte is masked to 0-255 and written as two lowercase hex digits, so
                // the 16-byte digest becomes 32 characters; a byte of 10 gives "a", which is
                // padded to "0a".
                if (Integer.toHexString(b[offset] & 0XFF).length() == 1) {
                    buf.append("0").append(Integer.toHexString(0xFF & b[offset]));
                } else {
                    buf.append(Integer.toHexString(0xFF & b[offset]));
                }
            }
            // 获得结果
            result = buf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // 发生异常 结果为空串
            result = "";
        }
        return result;
    }

    /**
     * 截取字符串：非ASCII字符每个占一位，相邻两个ASCII字符合占一位，超出部分以...结尾
     *
     * @param src         待被省略字符串
     * @param isSimplized true时保留6位，否则保留8位
     * @return 带省略的
     */
    public static String abbreviate(String src, boolean isSimplized) {
        // startIndex walks the source while i counts slots; the loop stops when the slots run out
        // or the source ends.
        int startIndex = 0;
        char[] circleStrArr = src.toCharArray();
        StringBuffer tempBuff = new StringBuffer();
        // Example with isSimplized true: "abcdefghijklmnop" fills 6 slots with 12 ASCII characters
        // and, since 4 remain, yields "abcdefghijkl..."; a string of seven non-ASCII characters
        // yields its first six plus "...".
        int charLength = isSimplized ? 6 : 8;
        // 拼接字符串
        for (int i = 0; i < charLength && startIndex < circleStrArr.length; i++) {
            if (isAsciiChar(circleStrArr[startIndex])) {
                // 一个字节长度字符，先添加，下标再动
                tempBuff.append(circleStrArr[startIndex++]);
                // 拼接双字节
                if (startIndex < circleStrArr.length && isAsciiChar(circleStrArr[startIndex])) {
                    // 双字节长度字符
                    tempBuff.append(circleStrArr[startIndex++]);
                }
            } else {
                // 中文长度
                tempBuff.append(circleStrArr[startIndex++]);
            }
        }
        // Dots are added only if characters remain, so a string that fits, such as "abc", comes
        // back unchanged.
        if (startIndex < circleStrArr.length) {
            tempBuff.append("...");
        }
        return tempBuff.toString();
    }

    /**
     * Ascii字符
     *
     * @param c 字符
     * @return ascii布尔表达
     */
    private static boolean isAsciiChar(char c) {
        // The integer division is 0 exactly for char values 0 to 127.
        return c / 128 == 0;
    }

}
