package com.zennerix.warcar.utils.response;

/**
 * Stand-in for the maker's warcar utils (not available here): the success answer.
 */
public class ResultModelFactory {
    public static ResultModel SUCCESS() {
        return SUCCESS(null);
    }

    public static ResultModel SUCCESS(Object data) {
        return new ResultModel(0, "success", data);
    }
}
