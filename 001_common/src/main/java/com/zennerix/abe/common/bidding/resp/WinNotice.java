/*
 * Serializable pair of a win notice URL and its parameter string.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class WinNotice implements Serializable{

    private String win_notice_url;
    private String win_notice_param;
}
