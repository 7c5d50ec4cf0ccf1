/*
 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset.
 */
package com.zennerix.abe.common.utils;

import org.springframework.util.DigestUtils;

public class MessageDigestUtils {

    public static String md5(String txt) {
        return DigestUtils.md5DigestAsHex(txt.getBytes());
    }
}
