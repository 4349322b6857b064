/*
 * Loads declaration items for one taxpayer and month from SzyhApi and turns them into a checklist
 * group with attachments. A subclass first calls doDataQuery and doFileQuery, then validates and
 * parses the data reply with declareDataInfo. It creates the group with newGroupInstance, fills
 * its entries and attaches the zipped files with buildBodysAndFile, and persists it with savaData.
 * Inside buildBodysAndFile, buildBodys must run before uploadAttachment, because it assigns the
 * group id that the attachments are bound to. Failed API replies, missing Data and upload errors
 * are raised as KDBizException.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.szyh.SbsxxzSbztCodeEnums;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.szyh.api.SzyhApi;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

public abstract class AbstractSzyhBaseDataHandler {


    private static Log logger = LogFactory.getLog(AbstractSzyhBaseDataHandler.class);

    //申报事项分组表单标识
    private static final String FORM_ID="tsate_checklist_group";

    //申报事项分组表名
    private static final String TABLE_NAME = "t_tsate_checklist_head";


    /**
     * Asks SzyhApi.declareDataQuery for the taxpayer's items of the month that contains the
     * message's operate time. OPERATTIME is epoch milliseconds formatted as yyyy-MM, so any moment
     * within a month produces the same query.
     */
    ApiResult doDataQuery(String taskType,SBMessageBaseVo vo){
        String nsrsbh=vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        Date operateTime=new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        String formatDate = DateUtils.format(operateTime,"yyyy-MM");
        return SzyhApi.declareDataQuery(taskType,nsrsbh,formatDate);
    }

    /**
     *查询接口文件接口
     */
    ApiResult doFileQuery(String taskType,SBMessageBaseVo vo){
        String nsrsbh=vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        Date operateTime=new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        String formatDate = DateUtils.format(operateTime,"yyyy-MM");
        // Uses the same taxpayer and month as doDataQuery, and passes null as the fourth argument.
        return SzyhApi.declareFileQuery(taskType,nsrsbh,formatDate,null);
    }

    /**
     *第一次查询接口是否成功
     */
    List<SzyhSbsxxzRespVo> declareDataInfo(ApiResult result){
        // This is a failure of the API call itself, so the call's own message is put into the
        // error.
        if (!result.getSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString
                    ("调用申报事项下载接口失败:%s。",
                            "AbstractSzyhBaseDataHandler_0",
                            "taxc-tsate-mservice", new Object[0]), result.getMessage()));
        }
        Object data=result.getData();
        // The payload is JSON text. String.valueOf lets the Code check accept 200 whether it
        // arrives as a number or as a string.
        Map<String,Object> dataMap= JsonUtil.fromJson(data.toString(), Map.class);
        if (!"200".equals(String.valueOf(dataMap.get("Code")))){
            throw new KDBizException(String.format(ResManager.loadKDString
                    ("调用申报事项下载接口失败:%s。",
                            "AbstractSzyhBaseDataHandler_0",
                            "taxc-tsate-mservice", new Object[0]),data.toString()));
        }
        Object dataInfo = dataMap.get("Data");
        // A null or blank Data is treated as an error, not as an empty result. Otherwise Data is
        // serialized again and read as a list of response rows.
        if(dataInfo != null && !StringUtils.isBlank(dataInfo.toString())){
            return JSON.parseArray(JSON.toJSONString(dataInfo),SzyhSbsxxzRespVo.class);
        }else{
            throw new KDBizException(ResManager.loadKDString
                    ("调用申报事项下载接口失败，缺失关键Data信息。",
                            "AbstractSzyhBaseDataHandler_1",
                            "taxc-tsate-mservice", new Object[0]));
        }
    }

    // 初始化申报事项分组信息
    DynamicObject newGroupInstance(SBMessageBaseVo vo){
        Long orgId = vo.getLong(SbsxxzMessageVo.Key.ORG);
        String source = vo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        Long createor = vo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        Date operateTime=new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        Long taskId = vo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        String formatDate = DateUtils.format(operateTime,"yyyy-MM");
        // Formatting to yyyy-MM and parsing back drops the day and time, so downLoadTime is the
        // start of the operate month while operateTime keeps the exact moment.
        Date downLoadTime = DateUtils.stringToDate(formatDate,"yyyy-MM");
        return TsateDeclareChecklistBusiness.newGroupInstance(orgId,source, createor, operateTime, downLoadTime, taskId,"1");
    }


    /**
     * 设置申报明细
     */
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,Long taxOrgId) {
        // The keys are checklist entry properties. zsxm and zspm hold the resolved ids, and zsxmId
        // is null when no record name matched.
        Map<String,Object> dataMap=new HashMap<>(16);
        dataMap.put("zsxm",zsxmId);
        dataMap.put("zspm",zspmId);
        dataMap.put("sbsx",vo.getSbbmc());
        dataMap.put("skssqq",DateUtils.stringToDate(vo.getSsqs()));
        dataMap.put("skssqz",DateUtils.stringToDate(vo.getSsqz()));
        dataMap.put("sbqx",DateUtils.stringToDate(vo.getSbjzrq()));
        // sbjg keeps the provider's status text, while sbzt gets the system code translated from
        // the provider code sbztbm through SbsxxzSbztCodeEnums.
        dataMap.put("sbjg",vo.getSbzt());
        dataMap.put("sbzt", SbsxxzSbztCodeEnums.getXtCodeByYhCode(vo.getSbztbm()));
        dataMap.put("taxorg",taxOrgId);
        dataMap.put("compareresult","0");
        return TsateDeclareChecklistBusiness.newInstanceBody(checklist,dataMap);
    }

    void buildBodysAndFile(DynamicObject groupInstance, List<SzyhSbsxxzRespVo> declareDataInfo, Long taxOrgId, ApiResult fileResult){
        // Entries are built first because buildBodys assigns the group id that uploadAttachment
        // uses as the attachment owner. Any exception from either step, KDBizException included,
        // is logged and wrapped again with its message.
        try {
            // 解析数据
            buildBodys(groupInstance, declareDataInfo,taxOrgId);

            // 处理附件
            uploadAttachment(groupInstance,fileResult);
        }catch (Exception e){
            String stackMsg=ExceptionUtil.toString(e);
            logger.error("合并处理异常",stackMsg);
            throw new KDBizException(String.format(ResManager.loadKDString
                    ("合并处理异常:%s","AbstractSzyhBaseDataHandler_2",
                            "taxc-tsate-mservice", new Object[0]), e.getMessage()));
        }
    }


    /**
     * 设置申报事项
     */
    void buildBodys(DynamicObject groupInstance, List<SzyhSbsxxzRespVo> resp,Long taxOrgId){

        // 申报事项
        DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
        // The first pass gathers the non-empty names so that the item and subject records are each
        // fetched in a single query instead of one query per row. Duplicate names are kept as they
        // come.
        List<String> zsxmNames=new ArrayList<>();
        List<String> zspmNames=new ArrayList<>();
        for (SzyhSbsxxzRespVo vo:resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            if (StringUtils.isNotEmpty(zsxm)){
                zsxmNames.add(zsxm);
            }
            if (StringUtils.isNotEmpty(zspm)){
                zspmNames.add(zspm);
            }
        }
        // 查询所有
        DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);
        DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);
        for (SzyhSbsxxzRespVo vo: resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();

            Long zsxmId = null;
            // The first record whose name equals the row's zsxm supplies zsxmId. With no match,
            // zsxmId stays null.
            Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
            if (zsxmObj.isPresent()){
                zsxmId = zsxmObj.get().getLong("id");
            }
            // Every record that shares the zspm name is collected, because getZspmCheckTaxtype
            // chooses among them using zsxmId.
            List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());
            Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj,zsxmId);

            checklist.add(buildBody(checklist, vo, zspmId,zsxmId,taxOrgId));
        }

        // The group gets a fresh id from the head table's sequence only after its entries are
        // added. The upload and save that follow rely on this id.
        long id = DBUtils.getLongId(TABLE_NAME);
        groupInstance.set("id", id);
    }


    /**
     * 上传附件
     */
    public  void uploadAttachment(DynamicObject groupInstance, ApiResult fileResult) {
        if (!fileResult.getSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString
                    ("调用文件截图接口失败:%s。",
                            "AbstractSzyhBaseDataHandler_3",
                            "taxc-tsate-mservice", new Object[0]), fileResult.getMessage()));
        }
        // The file reply is a zip archive held in memory as raw bytes.
        byte[] data = (byte[])fileResult.getData();

        InputStream in = new ByteArrayInputStream(data);
        //创建ZipArchiveInputStream
        ZipArchiveInputStream zipIn = new ZipArchiveInputStream(in);
        InputStream bis = null;
        ByteArrayOutputStream bos = null;
        byte bytes[] = new byte[1024];
        ArchiveEntry nextEntry = null;
        try {
            // Each entry is read fully into its own buffer. Directory entries are skipped for
            // reading but still get an empty buffer.
            while ((nextEntry = zipIn.getNextZipEntry()) != null){
                bos = new ByteArrayOutputStream();
                if (!nextEntry.isDirectory()) {
                    int len = 0;
                    while ((len = zipIn.read(bytes)) != -1) {
                        bos.write(bytes, 0, len);
                    }
                    bos.flush();
                    // 截取文件名称
                    String[] split = nextEntry.getName().split("/");
                    bis = new ByteArrayInputStream(bos.toByteArray());
                    FileUploadUtils.uploadAttachment(split[split.length - 1], bis, FORM_ID, groupInstance.getPkValue(), "tsate");
                }
            }
        } catch (Exception e) {
            String stackMsg=ExceptionUtil.toString(e);
            logger.error(stackMsg);
            throw new KDBizException(String.format(ResManager.loadKDString
                    ("申报事项处理文件失败:%s。",
                            "AbstractSzyhBaseDataHandler_4",
                            "taxc-tsate-mservice", new Object[0]), e.getMessage()));
        }finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(zipIn);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     *保存分组
     */
    void savaData(DynamicObject groupInstance){
        // Saves the group using the rqfz date and tasktype read from the object itself, not from
        // the message.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance,groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
    }



}
