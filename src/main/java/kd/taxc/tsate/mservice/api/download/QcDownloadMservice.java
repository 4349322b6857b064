/*
 * Contract for starting an opening balance download for one org, returning a result map whose keys
 * the implementations define.
 */
package kd.taxc.tsate.mservice.api.download;

import java.util.Map;

/**
 * Micro service: start an opening balance (qc) download for an org.
 */
public interface QcDownloadMservice {

    Map<String, Object> downloadQc(Long orgId, String templateTypeId, String taxPeriodTypeCode, String eventTrigger);
}
