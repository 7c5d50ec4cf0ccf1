/*
 * Contract that turns an IP address string into an IP result.
 */
package com.zennerix.abe.common.ip;

import com.zennerix.warcar.ip.IP;

public interface IpService {

    public IP analyze(String ip);
}
