/*
 * Hashes text encoded as UTF-8 with MD5 and returns the digest in hex; a null argument throws
 * NullPointerException.
 */
package com.zennerix.abe.common.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Utils {

    /**
     * UTF-8编码后的md5，32位小写十六进制
     */
    public static String getMD5Format(String txt) {
        return DigestUtils.md5DigestAsHex(txt.getBytes(StandardCharsets.UTF_8));
    }
}
