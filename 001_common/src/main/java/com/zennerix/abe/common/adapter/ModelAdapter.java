package com.zennerix.abe.common.adapter;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;

import java.util.Map;

/**
 * 接口模型适配器，用于将数据源转换成BidRequest，并将BidResponse转换成数据源做响应
 *
 */
public interface ModelAdapter {

    /**
     * 根据接口数据构建BidRequest
     *
     * @param data 数据
     * @return BidRequest
     */
    BidRequest of(byte[] data);

    /**
     * 将BidResponse转换成数据源对应格式的数据
     *
     * @param bidResponse 内部响应对象
     * @return 对应协议的响应数据
     */
    byte[] to(BidResponse bidResponse);

    /**
     * 获取需要设置到响应头中的自定义信息
     *
     * @return 返回自定义头信息
     */
    Map<String, String> header();
}
