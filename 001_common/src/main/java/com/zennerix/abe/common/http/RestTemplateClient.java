/*
 * Spring component wrapping the injected RestTemplate for GET and POST calls that return the
 * response body as a raw string. Both methods copy each header map entry into HttpHeaders,
 * skipping that step when the map is null or empty. GET appends params as URL query parameters and
 * percent-encodes the built URI; POST serialises params to JSON with the injected ObjectMapper and
 * sends that string as the body. Errors from RestTemplate propagate unchanged.
 */
package com.zennerix.abe.common.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class RestTemplateClient<T> {

    @Autowired
    RestTemplate restTemplate;

    @Resource
    private ObjectMapper objectMapper;

    /**
     * headParams的GET请求以及返回字符串
     */
    public String getByHeadParams(String url, LinkedMultiValueMap<String, String> params, Map<String, String> headerParams){
        //head
        HttpHeaders headers = new HttpHeaders();
        if (MapUtils.isNotEmpty(headerParams)) {
            Set<String> set = headerParams.keySet();
            for (String s : set) {
                // headers.set replaces any earlier value for the same name, so each header carries
                // one value.
                headers.set(s, headerParams.get(s));
            }
        }
        // queryParams keeps repeated keys, so a key holding two values yields two query entries,
        // e.g. ?id=1&id=2.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParams(params);
        HttpEntity<?> entity = new HttpEntity<>(headers);
        ResponseEntity<String>  response = null;
        try {
            response = restTemplate.exchange(builder.build().encode().toUri(), HttpMethod.GET, entity, String.class);
        } catch (Exception  e) {
            throw e;
        }

        return response.getBody();
    }

    /**
     * headParams的POST请求以及返回字符串
     */
    public String postByHeadParams(String url, Map<String, Object> params, Map<String, String> headerParams)
        throws JsonProcessingException {
        //head
        HttpHeaders headers = new HttpHeaders();
        if (MapUtils.isNotEmpty(headerParams)) {
            Set<String> set = headerParams.keySet();
            for (String s : set) {
                headers.set(s, headerParams.get(s));
            }
        }
        // A null params map is written as the JSON literal null.
        String body = objectMapper.writeValueAsString(params);
        HttpEntity<?> entity = new HttpEntity<>(body, headers);
        ResponseEntity<String>  response = null;
        try {
            response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        } catch (Exception  e) {
            throw e;
        }
        return response.getBody();
    }
}
