/*
 * Offers test endpoints under /test. One reruns the Redis creative sync that also runs at startup,
 * and two return the creative maps held statically in AdxCreativeStore so their contents can be
 * inspected.
 */
package com.zennerix.abe.servicelogic.job;

import com.zennerix.abe.common.utils.AdxCreativeStore;
import com.zennerix.abe.servicelogic.service.AdxTicketService;
import com.zennerix.abe.servicelogic.service.ClickAndShowDailyService;
import com.zennerix.warcar.utils.response.ResultModel;
import com.zennerix.warcar.utils.response.ResultModelFactory;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/test")
public class TestController {

    @Autowired
    private AdxTicketService ticketCreativeService;

    @Resource
    private ClickAndShowDailyService clickAndShowDailyService;

    @RequestMapping("/refresh")
    @ResponseBody
    public ResultModel testRefresh() {
        // Calls the same sync as the startup runner, so creatives can be reloaded without a
        // restart.
        ticketCreativeService.synCreativeForRedis();
        return ResultModelFactory.SUCCESS();
    }

    @RequestMapping("/normal")
    @ResponseBody
    public ResultModel testNormal() {
        // Puts the static normal-creative map into the success model as its payload, with no
        // request input needed.
        return ResultModelFactory.SUCCESS(AdxCreativeStore.NORMAL_LIST_MAP);
    }

    @RequestMapping("/activate")
    @ResponseBody
    public ResultModel testActivate() {
        // Works like /normal but returns the activate-creative map instead.
        return ResultModelFactory.SUCCESS(AdxCreativeStore.ACTIVATE_LIST_MAP);
    }
}
