/*
 * Sets the daily show or click limit for ADX tickets as a per-ten-minute quota. This happens when
 * an update changes the maximums, moves the status to 1 or alters the timeline. It reads today's
 * used counts through the Fetcher, subtracts them from the maximum and spreads the rest over the
 * remaining scheduled time. The result is stored through setTicketDailyMaxNum.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.model.so.TicketTimelineRuleSo;
import com.zennerix.abe.common.utils.RuleUtils;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.Target;
import com.zennerix.warcar.xcache.TargetFactory;

import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * declare ticket  target num
 * adx clink & show maximum 处理
 * 1.券修改
 * 2.券status
 * 3.券timeline(时段缓存)
 */
@Component
public class ClickShowDailyHandler extends AbstractCacheHandler{

    private static final Logger log = LoggerFactory.getLogger(ClickShowDailyHandler.class);

    @Autowired
    private Fetcher fetcher;

    @Override
    public void doHandleCache(CacheContext context,TicketOfRules old,TicketOfRules now){

        Byte type = now.getType();
        if(!isAdxTicket(type)){
            return;
        }

        boolean compareResult = compareAdxTicketClickAndShow(old,now);


        // A new ticket (old null) always recomputes: the comparison returns true for it, but
        // isStatusChanged and isTimelineChanged also return true.
        if(compareResult && !isStatusChanged(old,now) && !isTimelineChanged(old,now)){
            return;
        }

        handleClickAndShow(context,String.valueOf(now.getId()),now);
    }

    private boolean compareAdxTicketClickAndShow(TicketOfRules old,TicketOfRules now){

        if(Objects.isNull(old)){
            return true;
        }

        TicketAdx o = old.getTicketAdx();
        TicketAdx n = now.getTicketAdx();

        // Both maximums must be unchanged. If both old ones are null, the result is false, so limits
        // are recomputed.
        if(o.getShowMaximum() != null){
            // With the old show maximum set, the pair counts as unchanged only when the show
            // maximums are equal and the click maximums are equal, both possibly null.
            if(o.getShowMaximum().equals(n.getShowMaximum()) && Objects.equals(o.getClickMaximum(), n.getClickMaximum())){
                return true;
            }else{
                return false;
            }
        }

        if(o.getClickMaximum() != null){
            // With the old show maximum null but the click set, the pair counts as unchanged only
            // when the click is equal and the new show maximum is still null.
            if(o.getClickMaximum().equals(n.getClickMaximum()) && Objects.isNull(n.getShowMaximum())){
                return true;
            }else{
                return false;
            }
        }

        if(log.isDebugEnabled()){
            log.debug("show/click maximun error");
        }

        return false;
    }

    private boolean isTimelineChanged(TicketOfRules old,TicketOfRules now){

        if(Objects.isNull(old)){
            return true;
        }

        Rule oldTimeline = old.getTimeline();
        Rule newTimeline = now.getTimeline();

        List<TicketTimelineRuleSo.Entry> olds = RuleUtils.getTimeline(oldTimeline);
        List<TicketTimelineRuleSo.Entry> nows = RuleUtils.getTimeline(newTimeline);

        // With equal counts, each entry's start and end hours are compared in order.
        if(olds.size() != nows.size()){
            return true;
        }

        // Entries are compared by position, so the same hours in another order count as a change.
        for(int i = 0;i < olds.size();i ++){
            if(olds.get(i).getStartHour() != nows.get(i).getStartHour() || olds.get(i).getEndHour() != nows.get(i).getEndHour()){
                return true;
            }
        }
        return false;
    }

    private boolean isStatusChanged(TicketOfRules old,TicketOfRules now){

        if(Objects.isNull(old))
            return true;

        Byte o = old.getStatus();
        Byte n = now.getStatus();

        // 状态由非1变为1
        if(o.byteValue() != 1 && n.byteValue() == 1){
            return true;
        }else{
            // A move away from status 1, or any other status change, returns false, so on its own
            // it does not trigger recomputation.
            return false;
        }
    }


    private void handleClickAndShow(CacheContext context,String ticketId,TicketOfRules ticket){

        TicketAdx ticketAdx = ticket.getTicketAdx();

        Integer showMaximum = ticketAdx.getShowMaximum();
        Integer clickMaximum = ticketAdx.getClickMaximum();

        //今日已曝光数
        Target<Long> targetShow = new TargetFactory().keyGenerator(TicketKeyGenerator.Statistics.getViewOfDaily()).field(ticketId).skipNativeCache(true).cls(Long.class).build();
        Long usedShow = fetcher.hfetch(targetShow);

        //今日已点击数
        Target<Long> targetClick= new TargetFactory().keyGenerator(TicketKeyGenerator.Statistics.getClickOfDaily()).field(ticketId).skipNativeCache(true).cls(Long.class).build();
        Long usedClick = fetcher.hfetch(targetClick);

        //无数据时按0计
        if(usedShow == null){
            usedShow = 0L;
        }

        if(usedClick == null){
            usedClick = 0L;
        }

        // The show maximum takes precedence: the click maximum is used only when the show maximum
        // is null or zero, and only one of the two maps is written.
        if(showMaximum != null && showMaximum != 0){
            // Remaining is maximum minus used, e.g. 1000 - 295 = 705. It goes negative once usage
            // passes the maximum.
            context.setTicketDailyMaxNum(CacheContext.AdxMapName.Daily.SHOW,ticketId,calculatePerTenMin(showMaximum - usedShow.intValue(),ticket.getTimeline()));
        }else if(clickMaximum != null &&  clickMaximum != 0){
            context.setTicketDailyMaxNum(CacheContext.AdxMapName.Daily.CLICK,ticketId,calculatePerTenMin(clickMaximum - usedClick.intValue(),ticket.getTimeline()));
        }else{
            if(log.isDebugEnabled()){
                log.debug(" show/click maxinum err");
            }
        }
    }

    /**
     * Counts the scheduled minutes left today in ten-minute steps, holds back 20 of them and
     * divides maximum by the number of ten-minute sections left. It returns -1 when 20 minutes or
     * fewer remain.
     */
    private Integer calculatePerTenMin(Integer maximum,Rule timeRule){

        LocalTime time = LocalTime.now();

        int hour = time.getHour();

        int minute = time.getMinute();

        int totalMinute = 0;

        List<TicketTimelineRuleSo.Entry> entryList = RuleUtils.getTimeline(timeRule);
        for(TicketTimelineRuleSo.Entry entry : entryList){
            // Hours run from start inclusive to end exclusive. Earlier hours are skipped, and
            // overlapping entries count an hour twice.
            for(int t = entry.getStartHour();t < entry.getEndHour();t ++){
                if(t >= hour){
                    if(t == hour){
                        // The current hour counts from the start of its ten-minute block: at 14:37
                        // it adds 60 - 30 = 30.
                        totalMinute += (60 - Math.floorDiv(minute,10)*10);
                    }else{
                        totalMinute += 60;
                    }
                }
            }
        }

        if(totalMinute <= 20){
            return -1;
        }

        // totalMinute is always a multiple of 10, so the division is exact. At 14:37 with a 14-16
        // timeline, the total is 30 + 60 = 90 minutes and (90 - 20) / 10 = 7 sections. After the
        // check above there is always at least 1 section.
        int sectionNum = (int)Math.ceil((totalMinute - 20)/10);

        // Rounded to the nearest whole amount: 705/7 gives 101.
        int result = (int)Math.round((double)maximum/sectionNum);

        return result;
    }
}
