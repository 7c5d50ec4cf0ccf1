package com.zennerix.abe.common.bidding;

import com.zennerix.abe.common.bidding.req.App;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.bidding.req.Geo;
import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.adsprod.facade.media.PositionAdxChannelEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 竞价请求对象，用于表示一个广告竞价请求的元信息。
 *
 */
@Data
public class BidRequest implements Serializable {

    private static final long serialVersionUID = -2884911261783792667L;

    /**
     * required, 此次调用唯一请求id
     */
    private String id;

    /**
     * required, 此次竞价展示位
     */
    private List<Impression> imps;

    /**
     * optional, 应用信息
     */
    private App app;

    /**
     * optional, 设备信息
     */
    private Device device;

    /**
     * required, 用户IP
     */
    private String ip;

    /**
     * required, 用户信息
     */
    private User user;

    /**
     * optional, 地域信息
     */
    private Geo geo;

    /**
     * optional, 支持结算的货币种类集合
     */
    private Set<String> cur;

    /**
     * optional, 竞价方式：
     * <p>
     * 1：req固定价格；
     * 2：deal默认底价
     * 3：deal DSP应价
     */
    private Integer bidding_type;

    /**
     * optional, 使用的竞价模式
     * <p>
     * 1：第一价格
     * 2：第二价格
     */
    private Integer at;

    /**
     * optional, ad exchange设置的deal id集合，bidding_type为2和3时有意义
     */
    private List<String> deal_ids;

    /**
     * optional, 结算方式
     * <p>
     * 1：imp展示
     * 2：imp点击
     * 3：video vc点击
     * 4：video vc完播
     */
    private Integer bill_type;

    /**
     * optional, 是测试流量
     * <p>
     * 0：正常流量
     * 1：测试流量
     */
    private Integer test;

    /**
     * optional, 响应超时时间，单位：毫秒
     */
    private Integer t_max;

    /**
     * optional, dsp是否支持深度链接：
     * <p>
     * 0：不支持 1：支持
     */
    private Integer support_deep_link;

    /**
     * optional, 拒绝投放的内容分类，参见drx_dict.categories
     */
    private List<String> b_cat;

    /**
     * optional, 拒绝投放的广告主seat_id（比如：三方dsp有定向的情况），参见drx_dict.seat
     */
    private List<String> b_seat;

    /**
     * optional, 只投放的广告主seat_id（比如：三方dsp有定向的情况），参见drx_dict.seat
     */
    private List<String> w_seat;

    /**
     * optional, 拒绝投放的广告主域名，参见drx_dict.adomains
     */
    private List<String> b_adv;

    /**
     * optional, 拒绝投放的APP名字，参见drx_dict.appnames
     */
    private List<String> b_app;

    /**
     * optional, 扩展字段
     */
    private String ext;

    /**
     * tags， 非标字段，任务有tag
     */
    private List<String> tasks;

    /**
     * 媒体流量渠道
     */
    private PositionAdxChannelEnum adx;
}
