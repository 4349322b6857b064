/*
 * Converts flat declare-checklist rows of entity tsate_declare_checklist into grouped records. It
 * first collects the ids already held in the checklist entries of existing history heads and
 * excludes those rows, so already-grouped rows are skipped. Download rows (datasource "1") are
 * processed first, then hand-uploaded rows (datasource "2"). For each source, rows are grouped by
 * org id and then by a date key built from gxsj, and one head with copied body rows is saved per
 * group. Any failure is logged and rethrown as KDBizException, which aborts the upgrade.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class CheckListUpgradeService implements ITsateUpgradService {


    private static Log LOGGER = LogFactory.getLog(CheckListUpgradeService.class);

    private static final String META_ENTITYID  = "tsate_declare_checklist";
    /**
     * Comma-separated field names that are copied from each flat row into a body row; the ","
     * separator passed alongside must match this list.
     */
    private static final String COPY_FIELDS    = "id,taxorg,sbsx,zsxm,zspm,skssqz,skssqq,sbqx,sbrq,sbzt,jkzt";
    /**
     * Compared with the datasource field; it also selects the month-level date key in
     * dataFormatByDataSource.
     */
    private static final String DOWNLOAD_SOURCE = "1";
    private static final String HANDWORK_SOURCE = "2";

    @Override
    public String getName() {
        return ResManager.loadKDString("申报检查列表历史数据升级。","CheckListUpgradeService_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    public void upgrade(String id) {
        UpgradeResult up = new UpgradeResult();
        up.setSuccess(true);
        up.setLog(ResManager.loadKDString("申报检查历史数据升级成功。","CheckListUpgradeService_1", "taxc-tsate-mservice", new Object[0]));
        try {
            // Ids of rows that already sit in history heads; the "not in" filter built from them
            // is shared by both source passes.
            List<Long> historyDataIds = getHistoryDataIds();
            // 数据不在历史数据内
            QFilter filter = new QFilter("id","not in",historyDataIds);
            LOGGER.info(ResManager.loadKDString("开始升级数据下载数据","CheckListUpgradeService_2", "taxc-tsate-mservice", new Object[0]));
            // Each source pass builds and saves its own batch, so download groups are written
            // before hand-uploaded ones are loaded.
            buildNewDataAndSave(DOWNLOAD_SOURCE,filter);
            LOGGER.info(ResManager.loadKDString("开始升级手工上传数据","CheckListUpgradeService_3", "taxc-tsate-mservice", new Object[0]));
            buildNewDataAndSave(HANDWORK_SOURCE,filter);

        }catch (Exception e){
            up.setSuccess(false);
            String errorLog = ResManager.loadKDString("申报检查历史数据升级失败。","CheckListUpgradeService_4", "taxc-tsate-mservice", new Object[0]) + ExceptionUtil.toString(e);
            up.setLog(errorLog);
            LOGGER.error(errorLog);
            // The rethrow, not the UpgradeResult, is what tells the caller the upgrade failed.
            throw new KDBizException(errorLog);
        }
    }

    /**
     * Walks every head returned by getHistoryData and adds the id of each row in its "checklist"
     * collection; duplicates are kept as they come.
     */
    private List<Long> getHistoryDataIds() {
        List<Long> historyIds = new ArrayList<>();
        DynamicObject[] historyData = TsateDeclareChecklistBusiness.getHistoryData();
        for (DynamicObject historyDatum : historyData) {
            DynamicObjectCollection checklist = historyDatum.getDynamicObjectCollection("checklist");
            List<Long> ids = (List<Long>) checklist.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            historyIds.addAll(ids);
        }
        return historyIds;
    }

    private void buildNewDataAndSave(String dataSource, QFilter filter) {
        Map<Long, Map<Date, List<DynamicObject>>> uptData = buildUptData(dataSource, filter);
        // With no matching rows it returns before fetching task types or calling save.
        if(CollectionUtils.isEmpty(uptData)){
            return;
        }
        int count = 0;
        // Fetched once per source; the id of its first element is used for every head, so an empty
        // result throws and is caught in upgrade.
        DynamicObjectCollection byTakeNumber = TsateTaskTypeBusiness.getByTakeNumber("SBSXXZ", null);
        List<DynamicObject> savaData = new ArrayList<>();
        for (Map.Entry<Long, Map<Date, List<DynamicObject>>> entry : uptData.entrySet()) {
            Long orgId = entry.getKey();
            Map<Date, List<DynamicObject>> dateGroup = entry.getValue();
            for (Map.Entry<Date, List<DynamicObject>> group : dateGroup.entrySet()) {
                Date operateTime = group.getKey();
                List<DynamicObject> value = group.getValue();

                // Each group list holds at least one row, because buildUptData only creates a list
                // when it adds a row. The head's gxsj, creator and swjgmc are taken from that
                // first row.
                Date gxsj = value.get(0).getDate("gxsj");
                long creatorId = value.get(0).getLong("creator.id");
                String swjgmc = value.get(0).getString("swjgmc");

                DynamicObject head = TsateDeclareChecklistBusiness.newGroupInstance(orgId,dataSource,creatorId,gxsj,operateTime,byTakeNumber.get(0).getLong("id"),"0");
                DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(head);
                head.set("swjgmc",swjgmc);
                head.set("historyflag","1");
                for (DynamicObject object : value) {
                    // Copies the COPY_FIELDS values of one flat row into a new row of this head's
                    // checklist. The count feeds the log and totals the flat rows across all
                    // groups.
                    TsateDeclareChecklistBusiness.createBodyByObject(checklist,object,COPY_FIELDS,",");
                    count++;
                }
                savaData.add(head);
            }
        }
        // All heads of this source are saved in one call, and the log reports the number of saved
        // heads and the count of copied rows.
        Object[] saveResult = SaveServiceHelper.save(savaData.toArray(new DynamicObject[0]));
        if(saveResult.length > 0){
            LOGGER.info(ResManager.loadKDString("成功升级分组数据{}条,历史平铺数据{}条","CheckListUpgradeService_5", "taxc-tsate-mservice", new Object[0]),saveResult.length,count);
        }

    }


    /**
     * Returns org id → date key → rows, built from HashMaps, so the order in which groups are
     * saved is not fixed.
     */
    private Map<Long,Map<Date,List<DynamicObject>>> buildUptData(String dataSource,QFilter filter) {
        QFilter sourceFilter = new QFilter("datasource", "=", dataSource).and(filter);
        DynamicObject[] downLoadData = getDataByFilter(sourceFilter);
        Map<Long,Map<Date,List<DynamicObject>>> updDate = new HashMap<>(64);
        for (DynamicObject datum : downLoadData) {
            // Every loaded row needs a non-null org, or this dereference throws and the whole
            // source pass fails.
            long orgId = datum.getDynamicObject("org").getLong("id");
            Date gxsj = datum.getDate("gxsj");
            Date formatDate = dataFormatByDataSource(dataSource,gxsj);

            Map<Date, List<DynamicObject>> dataGroupMap = updDate.get(orgId);
            if(dataGroupMap == null){
                dataGroupMap = new HashMap<>(16);
            }
            List<DynamicObject> updObjects = dataGroupMap.get(formatDate);
            if(updObjects == null){
                updObjects = new ArrayList<>(16);
            }
            updObjects.add(datum);
            // Re-putting the list and map is needed because newly created ones are not yet stored
            // in their parent maps; re-putting existing ones changes nothing.
            dataGroupMap.put(formatDate,updObjects);
            updDate.put(orgId,dataGroupMap);
        }
        return updDate;
    }

    private Date dataFormatByDataSource(String dataSource, Date gxsj) {
        // Download rows are formatted to "yyyy-MM" and parsed back, so any two gxsj values in the
        // same month yield the same key and fall into one group. Other sources group on
        // DateUtils.trunc(gxsj).
        if(DOWNLOAD_SOURCE.equals(dataSource)){
            return DateUtils.stringToDate(DateUtils.format(gxsj,"yyyy-MM"),"yyyy-MM");
        }
        return DateUtils.trunc(gxsj);
    }


    private DynamicObject[] getDataByFilter(QFilter filter){
        // Loads full objects with every field name that MetadataUtil reports for the entity, so
        // later getDate, getLong and getDynamicObject calls find their fields.
        return BusinessDataServiceHelper.load(META_ENTITYID,MetadataUtil.getAllFieldString(META_ENTITYID),filter.toArray());

    }
}
