/*
 * Entry point for declaration data collection extensions; it only logs the request, so every
 * caller gets null back.
 */
package kd.taxc.tsate.business.ext;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Customer extensions of the declaration data collection. No extension service is registered in
 * this module, so there is no extension data.
 */
public class TasteExpansionScenariosBusiness {

    private static final Log LOGGER = LogFactory.getLog(TasteExpansionScenariosBusiness.class);

    public static Object executeDeclareCollectionDataExt(Map<String, Object> requestParam) {
        LOGGER.info("no declaration data collection extension registered, request {}", requestParam);
        return null;
    }
}
