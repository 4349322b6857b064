/*
 * Two-step contract: first send payment tasks for declarations, then query results through a map
 * from Long ids to text; both steps return text.
 */
package kd.taxc.tsate.mservice.api.sdkservice.pay;

import java.util.List;
import java.util.Map;

/**
 * Micro service: bank payment of declarations and the query of its results.
 */
public interface BankPaymentMService {

    String batchSendPaymentTask(List<Long> declareIds);

    String batchGetTaskResult(Map<Long, String> requestData);
}
