/*
 * Reads a whole request body into memory and writes headers and a body to a response, wrapping any
 * IOException in IllegalStateException so callers handle no checked exceptions.
 */
package com.zennerix.abe.common.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;

public class ServletUtils {

    /**
     * 读取请求体
     */
    public static byte[] getBodyForBuffer(HttpServletRequest request) {
        try {
            return StreamUtils.copyToByteArray(request.getInputStream());
        } catch (IOException e) {
            throw new IllegalStateException("read request body failed", e);
        }
    }

    /**
     * 写出响应头和响应体；没有响应体(不出价)时不写
     */
    public static void println(HttpServletResponse response, byte[] bytes, Map<String, String> headers) {
        if (null == bytes) {
            // A null body skips the headers as well, leaving the response untouched.
            return;
        }
        if (null != headers) {
            // Headers go first because they can no longer change once body bytes commit the
            // response.
            headers.forEach(response::setHeader);
        }
        // Closing the stream after the single write completes the response body.
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("write response failed", e);
        }
    }
}
