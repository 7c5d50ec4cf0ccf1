/*
 * Exposes manual triggers under /job for three maintenance tasks: syncing creatives for the
 * big-data store, resetting the daily click-and-show map and resetting the clip token. Each
 * handler calls one service method and then answers with the shared success model. The mappings
 * name no HTTP method, so any method reaches them.
 */
package com.zennerix.abe.servicelogic.job;

import com.zennerix.abe.servicelogic.service.AdxTicketService;
import com.zennerix.abe.servicelogic.service.ClickAndShowDailyService;
import com.zennerix.abe.servicelogic.service.GeTuiService;
import com.zennerix.warcar.utils.response.ResultModel;
import com.zennerix.warcar.utils.response.ResultModelFactory;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/job")
public class JobController {

    @Autowired
    private AdxTicketService ticketCreativeService;

    @Resource
    private ClickAndShowDailyService clickAndShowDailyService;

    @Resource
    private GeTuiService geTuiService;

    @RequestMapping("/synCreative")
    @ResponseBody
    public ResultModel synCreative() {
        ticketCreativeService.synCreativeForBigData();
        return ResultModelFactory.SUCCESS();
    }

    @RequestMapping("/resetDailyData")
    @ResponseBody
    public ResultModel resetDailyData() {
        // Success is returned only after the reset call returns; an exception from it skips the
        // success reply and goes to the controller advice, which answers 500.
        clickAndShowDailyService.resetClickAndShowDailyMap();
        return ResultModelFactory.SUCCESS();
    }

    @RequestMapping("/resetClipToken")
    @ResponseBody
    public ResultModel resetClipToken() {
        geTuiService.resetClipToken();
        return ResultModelFactory.SUCCESS();
    }
}
