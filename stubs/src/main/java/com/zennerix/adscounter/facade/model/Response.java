package com.zennerix.adscounter.facade.model;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adscounter facade (not available here): the counting service's answer.
 */
@Data
public class Response implements Serializable {
    private Integer code;
    private String msg;
}
