/*
 * Builds the link a workflow message opens. The link is the domain context URL followed by
 * index.html with formId, an optional mobFormId, an optional pkId, and then each extra parameter
 * as a query pair.
 */
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.url.UrlService;

/**
 * The platform's client of the workflow message centre.
 */
public class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /**
     * The URL that opens the bill from a message: {"data": url}.
     */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId,
            Map<String, Object> params) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl());
        url.append("index.html?formId=").append(formId);
        if (mobFormId != null && !mobFormId.isEmpty()) {
            url.append("&mobFormId=").append(mobFormId);
        }
        if (pkId != null) {
            url.append("&pkId=").append(pkId);
        }
        // The parameters are copied into a TreeMap, so they follow the fixed ones in key order:
        // formId "bill", pkId 12 and params {b=2, a=1} give
        // "index.html?formId=bill&pkId=12&a=1&b=2".
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            url.append('&').append(param.getKey()).append('=').append(param.getValue());
        }
        Map<String, Object> ret = new HashMap<>();
        // The link is returned as the only entry of the result map, under "data".
        ret.put("data", url.toString());
        return ret;
    }
}
