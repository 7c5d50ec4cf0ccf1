package com.zennerix.warcar.utils.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the maker's warcar utils (not available here): the body of a route's answer.
 */
@Data
@AllArgsConstructor
public class ResultModel {
    private int code;
    private String msg;
    private Object data;
}
