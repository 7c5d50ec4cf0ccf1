/*
 * Resolves IPv4 strings to region codes from a range table read once in the constructor. Row
 * starts, as longs, key a TreeMap whose values hold the row end and the code; analyze takes the
 * greatest start not above the address and accepts it only when the address does not pass that
 * row's end. Unparsable addresses and addresses that fall in gaps get an IP with a null code.
 */
package com.zennerix.abe.common.ip;

import com.zennerix.warcar.ip.IP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * IPv4地址查地域码，数据来自classpath下的ip-regions.txt(样例数据)：每行 起始IP,结束IP,6位地域码
 */
@Service
public class RangeTableIpService implements IpService {

    /**
     * key:起始地址 value:{结束地址, 地域码}
     */
    private final TreeMap<Long, Object[]> ranges = new TreeMap<>();

    /**
     * A missing resource, a row with fewer than three fields or an unparsable start address fails
     * construction outright.
     */
    public RangeTableIpService() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/ip-regions.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                String[] fields = StringUtils.split(line, ',');
                // Rows need not be sorted, since the TreeMap orders them by start; a repeated
                // start replaces the earlier row.
                ranges.put(toLong(fields[0].trim()), new Object[]{toLong(fields[1].trim()), fields[2].trim()});
            }
        }
    }

    /**
     * 地址不在表中或不是IPv4时，返回的IP没有地域码
     */
    @Override
    public IP analyze(String ip) {
        Long address = toLong(ip);
        Map.Entry<Long, Object[]> range = address == null ? null : ranges.floorEntry(address);
        if (range == null || (Long) range.getValue()[0] < address) {
            return new IP(ip, null);
        }
        return new IP(ip, (String) range.getValue()[1]);
    }

    private static Long toLong(String ip) {
        // Null or blank input splits into no parts and returns null.
        String[] parts = StringUtils.split(StringUtils.trimToEmpty(ip), '.');
        if (parts.length != 4) {
            return null;
        }
        long address = 0;
        for (String part : parts) {
            if (!StringUtils.isNumeric(part) || part.isEmpty() || Integer.parseInt(part) > 255) {
                return null;
            }
            address = address * 256 + Integer.parseInt(part);
        }
        return address;
    }
}
