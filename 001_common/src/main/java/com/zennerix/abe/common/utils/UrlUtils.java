/*
 * Replaces the bid, ad, tag, creative and impression macros in a URL with the given values. It
 * also rewrites the win-price macro into the %%WIN_PRICE%% form.
 */
package com.zennerix.abe.common.utils;

import com.google.common.base.Preconditions;

/**
 * url参数替换
 *
 */
public class UrlUtils {
    //宏参数
    private static final String BID_MACRO = "__BID_COMMON_REQUEST_ID__";
    private static final String AD_MACRO = "__ADID__";
    private static final String TAG_MACRO = "__TAGID__";
    private static final String CREATE_MACRO = "__CREATEID__";
    private static final String WIN_PRICE = "__WIN_PRICE__";
    private static final String IMP_MACRO = "__IMPID__";

    public static String convertParam(String url, String bidId, String impId, String adId, String tagId, String createId) {
        // All six arguments must be non-null. Otherwise a NullPointerException carries the named
        // message.
        Preconditions.checkNotNull(url,"url is null");
        Preconditions.checkNotNull(bidId,"bidId is null");
        Preconditions.checkNotNull(adId,"adId is null");
        Preconditions.checkNotNull(tagId,"tagId is null");
        Preconditions.checkNotNull(createId,"createId is null");
        Preconditions.checkNotNull(impId,"impId is null");

        // String.replace swaps every occurrence. Substitutions run in sequence, so a value that
        // itself contains a later macro, such as a bidId holding "__ADID__", is replaced again.
        if (url.contains(BID_MACRO)) {
            url = url.replace(BID_MACRO, bidId);
        }

        if (url.contains(AD_MACRO)) {
            url = url.replace(AD_MACRO, adId);
        }

        if (url.contains(TAG_MACRO)) {
            url = url.replace(TAG_MACRO, tagId);
        }

        if (url.contains(CREATE_MACRO)) {
            url = url.replace(CREATE_MACRO, createId);
        }

        if (url.contains(WIN_PRICE)) {
            // This macro is not filled with a value here. It is rewritten to a literal
            // %%WIN_PRICE%% placeholder.
            url = url.replace(WIN_PRICE, "%%WIN_PRICE%%");
        }

        if (url.contains(IMP_MACRO)) {
            url = url.replace(IMP_MACRO, impId);
        }

        return url;
    }
}
