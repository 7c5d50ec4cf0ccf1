package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 原生广告请求的asset
 */
@Data
public class Asset implements Serializable {
}
