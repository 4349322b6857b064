/*
 * Writes an archive status into the fisarchive column for a set of bill ids and reports which ids
 * failed. writeBack delegates to writeBackArchiveStatus, which resolves the bill entity's table
 * through its metadata alias. That method updates the rows in batches with batchExecuteSql and
 * collects the ids of any batch that throws. writeBack then wraps the outcome in a JSON map.
 */
package kd.taxc.tsate.mservice.sbpz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.mservice.api.sbpz.SbpzArchiveWriteBackMService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description:凭证归档状态反写接口
 */
public class SbpzArchiveWriteBackMServiceImpl implements SbpzArchiveWriteBackMService {

    private static Log logger = LogFactory.getLog(SbpzArchiveWriteBackMServiceImpl.class);

    private static final String ARCHIVESTATUS = "fisarchive";

    @Override
    public String writeBack(String archiveStatus, String billEntityNumber, Set<Long> ids) {
        Map<String, Object> returnMap = new HashMap<>();
        List<Object> errorIds = this.writeBackArchiveStatus(archiveStatus, billEntityNumber, ids);
        // Any failed id gives code -1000, otherwise 0000. errIds is included in both cases and is
        // empty on success.
        if(CollectionUtils.isNotEmpty(errorIds)){
            returnMap.put("code", "-1000");
            returnMap.put("description",ResManager.loadKDString("反写失败", "SbpzArchiveWriteBackMServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
            returnMap.put("errIds", errorIds);
        }else{
            returnMap.put("code", "0000");
            returnMap.put("description",ResManager.loadKDString("反写成功", "SbpzArchiveWriteBackMServiceImpl_1", "taxc-tsate-mservice", new Object[0]));
            returnMap.put("errIds", errorIds);
        }
        return SerializationUtils.toJsonString((Object) returnMap);
    }

    private List<Object> writeBackArchiveStatus(String archiveStatus, String billEntityNumber, Set<Long> ids) {
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        List<Object[]> params = new ArrayList<>(ids.size());
        List<Object> errorIds = new ArrayList<>();
        //1w一个批次进行批量反写单据内容
        for (Long id : ids) {
            // Each parameter row holds the status and then the id, matching the order of the two
            // placeholders in the update.
            Object[] param = new Object[]{archiveStatus,id};
            params.add(param);
            // Flushes every 10000 rows. With 25000 ids, two full batches run inside the loop and
            // the last 5000 run after it. A batch that throws adds all of its ids to the error
            // list, and clearing afterward keeps a failed batch from being retried or reported
            // twice.
            if(params.size() >= 10000){
                try {
                    batchExecuteSql(mt.getAlias(),params);
                    params.clear();
                } catch (Exception e) {
                    logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                    List<Object> errIds = params.stream().map(f -> f[1]).collect(Collectors.toList());
                    errorIds.addAll(errIds);
                    params.clear();
                }
            }
        }
        //次数参数不为空未执行的更新
        if(!params.isEmpty()){
            try {
                batchExecuteSql(mt.getAlias(),params);

            } catch (Exception e) {
                logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                //此次凭证id
                List<Object> errIds = params.stream().map(f -> f[1]).collect(Collectors.toList());
                errorIds.addAll(errIds);
            }
        }

        return errorIds;
    }

    private void batchExecuteSql(String tableName, List<Object[]> params) throws Exception {
        // Sets the status on each row whose fid equals the id, through the taxc route.
        DB.executeBatch(DBRoute.of("taxc"),"update "+tableName+" set "+ARCHIVESTATUS+" = ?  where fid = ?",params);
    }
}
