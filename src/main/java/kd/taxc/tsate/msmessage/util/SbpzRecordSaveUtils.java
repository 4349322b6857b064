/*
 * Creates a declaration-voucher record in tsate_sbpz_admin for a declare task and attaches the
 * task's files to it. Each public entry point first calls saveNewSbpzRecord. That method deletes
 * earlier records matching the same org, tax period, declare type, tax type and voucher name,
 * along with their attachments. It then saves a fresh numbered record and auto-links it to a
 * declaration when exactly one candidate exists. The caller then uploads files against the new
 * record id and throws on the first failed upload. saveRecord and saveRecordBatch then set the
 * declare log status to "2".
 */
package kd.taxc.tsate.msmessage.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateSbpzBusiness;
import kd.taxc.tsate.business.sbpz.SbpzZdConfigHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareFileSuffixNameEnum;

/**
 * 生成工作台电子凭证数据到申报凭证中
 */
public class SbpzRecordSaveUtils {

    private static Log logger  = LogFactory.getLog(SbpzRecordSaveUtils.class);

    /**
     * The record is saved before the upload so that its id can own the attachment and its billno
     * can appear in the file name. A failed upload throws before the status update, so the log
     * keeps its earlier status even though the new record stays saved.
     */
    public static void saveRecord(SBMessageBaseVo vo, InputStream in, String fileName, String suffixName, StringBuilder failedLog) {

        DynamicObject dyn = saveNewSbpzRecord(vo);
        Long pzId = dyn.getLong("id");

        String number = dyn.getString("billno");
        // The name joins the given file name, the period formatted as yyyy-MM, the bill number and
        // the suffix with hyphens, e.g. "OrgA-<yyyy-MM>-<billno>-<suffix>".
        String fileName_end = getFileName(fileName, DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ), "yyyy-MM"), number, suffixName);

        boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(fileName_end,in,"tsate_sbpz_admin",pzId,"tsate");
        if(!uploadFileSuccess){
            throw new KDBizException(ResManager.loadKDString("上传附件失败。", "SbpzRecordSaveUtils_0", "taxc-tsate-mservice"));
        }
        DirectDeclareLogUtils.updateStatus(vo.getId(), "2",failedLog);
    }


    /**
     * Every map must carry "orgName", "filename" and "inputstream". String.valueOf turns a missing
     * name key into the text "null". All files attach to one record, and the first failed upload
     * throws, leaving earlier uploads attached and the status unchanged.
     */
    public static void saveRecordBatch(SBMessageBaseVo vo, List<Map<String,Object>> files, StringBuilder failedLog) {
        DynamicObject dyn = saveNewSbpzRecord(vo);

        Long pzId = dyn.getLong("id");
        String number = dyn.getString("billno");
        for (Map<String, Object> file : files) {
            String fileName_end = getFileName(String.valueOf(file.get("orgName")), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ), "yyyy-MM"), number, String.valueOf(file.get("filename")));
            boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(fileName_end,(InputStream)file.get("inputstream"),"tsate_sbpz_admin",pzId,"tsate");
            if(!uploadFileSuccess){
                throw new KDBizException(ResManager.loadKDString("上传附件失败。", "SbpzRecordSaveUtils_0", "taxc-tsate-mservice"));
            }
        }
        DirectDeclareLogUtils.updateStatus(vo.getId(),"2",failedLog);

    }

    /**
     * Replaces any matching voucher from data source "1" with a new one and returns the saved
     * in-memory object, not the reloaded copy.
     */
    public static  DynamicObject saveNewSbpzRecord(SBMessageBaseVo vo){
        String declareTypeNumber  = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
        String taxType  = vo.getString(SbpzMessageVo.Key.TAXTYPE);
        Long taxTypeId = getTaxtypeId(taxType);
        Date skssqq  = vo.getDate(SbpzMessageVo.Key.SKSSQQ);
        Date skssqz  = vo.getDate(SbpzMessageVo.Key.SKSSQZ);
        QFilter filter = new QFilter("org","=",Long.valueOf(vo.getOrg()))
            .and("skssqq","=",skssqq)
            .and("skssqz","=",skssqz)
            .and("datasource","=","1")
            .and("name","=",vo.getPzTypeName());
        // A blank declare type matches rows whose declaretype is null or a single space, so blank
        // input replaces only records that are also blank.
        if(StringUtils.isNotEmpty(declareTypeNumber)){
            filter.and("declaretype","=",declareTypeNumber);
        } else {
            filter.and(new QFilter("declaretype","is null",declareTypeNumber).or("declaretype","="," "));
        }
        if(taxTypeId != null){
            filter.and("taxtype","=",taxTypeId);
        } else {
            // A missing tax type (null from getTaxtypeId) matches rows whose taxtype is null or 0,
            // in the same way as the declare type branch above.
            filter.and(new QFilter("taxtype","is null",taxTypeId).or("taxtype","=",0L));
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id", new QFilter[]{filter});
        // Deleting the earlier matches keeps at most one voucher per org, period, type and name
        // from this source.
        if(load != null && load.length>0){
            List<Long> ids = Arrays.stream(load).map(o -> o.getLong("id")).collect(Collectors.toList());
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tsate_sbpz_admin");
            // 根据ID删除
            BusinessDataServiceHelper.delete(dataEntityType, ids.toArray());
            // Attachments are found by their finterid, compared as strings, against the deleted
            // record ids, and are then removed as well.
            List<String> idss = Arrays.stream(load).map(o -> o.getString("id")).collect(Collectors.toList());
            DynamicObject[] loads = BusinessDataServiceHelper.load("bos_attachment","id",new QFilter[]{ new QFilter("finterid","in",idss)});
            List<Object> attIds = Arrays.stream(loads).map(o -> o.getPkValue()).collect(Collectors.toList());
            IDataEntityType dataEntity = EntityMetadataCache.getDataEntityType("bos_attachment");
            BusinessDataServiceHelper.delete(dataEntity, attIds.toArray());
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        // The id is allocated up front so it can be set before numbering and passed to zdSbb after
        // the save.
        long pzId = DBUtils.getLongId("tsate_sbpz_admin");
        dynamicObject.set("id", pzId);
        dynamicObject.set("sbqj", vo.getDate(SbpzMessageVo.Key.SBQJ));
        ICodeRuleService codeRuleService = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
        // The code rule runs after sbqj is set, so a rule that uses the period can read it. The
        // resulting billno later appears in attachment file names.
        String number = codeRuleService.getNumber("tsate_sbpz_admin", dynamicObject, null);
        dynamicObject.set("billno", number);
        dynamicObject.set("name", vo.getPzTypeName());
        dynamicObject.set("org", Long.valueOf(vo.getOrg()));
        dynamicObject.set("datasource", "1");
        Date date = new Date();
        dynamicObject.set("createtime", date);
        dynamicObject.set("modifytime", date);
        dynamicObject.set("billstatus", "C");
        // The creator is copied from the declare record. If that record is absent, creater and
        // modifier are left unset.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
        if(recordObj != null){
            dynamicObject.set("creater", recordObj.get("creator"));
            dynamicObject.set("modifier", recordObj.get("creator"));
        }
        dynamicObject.set("declaretype", declareTypeNumber);
        dynamicObject.set("taxtype", taxTypeId);
        dynamicObject.set("isarchive", 0);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        // The voucher type comes from the JSON path xzpz.pztype in taskcontext_tag. A parse error
        // is only logged, and the record is still saved without pztype.
        DynamicObject recordDyn = QueryServiceHelper.queryOne("tsate_declare_record", "id,taskcontext,taskcontext_tag", new QFilter[]{new QFilter("id", "=", vo.getId())});
        if (recordDyn != null) {
            try {
                String jsonStr = recordDyn.getString("taskcontext_tag");
                JSONObject json = JSONObject.parseObject(jsonStr);
                String pztype = (String) JsonUtil.getJsonData(json, "xzpz.pztype", String.class);
                if(StringUtils.isNotEmpty(pztype)){
                    dynamicObject.set("pztype",pztype);
                }
            } catch (Exception e){
                logger.error("获取任务上下文异常,任务id："+vo.getId());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
        logger.info("自动关联申报表:"+dynamicObject.getPkValue());
        // The helper receives a freshly loaded copy of the saved record rather than the in-memory
        // object.
        DynamicObject pzDynReload = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "tsate_sbpz_admin");
        List<Long> sbbids = SbpzZdConfigHelper.zdSbbIds(pzDynReload);
        // Auto-linking happens only when exactly one declaration matches. With zero or several
        // matches the voucher stays unlinked.
        if(sbbids.size() == 1){
            DynamicObject sbbMainDyn = BusinessDataServiceHelper.loadSingle(sbbids.get(0), "tpo_declare_base");
            Boolean zjMode = SbpzZdConfigHelper.zdSbbZjMode(pzDynReload, sbbMainDyn);
            TsateSbpzBusiness.zdSbb(pzId, sbbids, zjMode);
        }
        return dynamicObject;
    }


    /**
     * Downloads a file from a supplier URL and attaches it to a new voucher. The org's name is
     * looked up through the unified social credit code equal to the taxpayer number.
     */
    public static void dealUrlAndSave(String screenUrl, SupplierEnum supplier, SBMessageBaseVo vo) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
        String name = ((DynamicObject)org.get("org")).getString("name");
        // The extension is taken from the last '.' and cut at any query string. For example,
        // ".../a.pdf?t=1" gives ".pdf?t=1" and then ".pdf".
        String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
        if(fileType.contains("?")){
            int i = fileType.indexOf('?');
            fileType = fileType.substring(0, i);
        }
        // The suffix is the operation-type text followed by the extension, e.g. "<type text>.pdf".
        String suffixName =  DeclareFileSuffixNameEnum.valueOfType(vo.getOperationType())+fileType;
        InputStream in = null;
        try {
            screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, supplier);
            URL url = new URL(screenUrl);
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String proxyUrl = configMap.get("kd_file_proxy");
            if(StringUtils.isNotEmpty(proxyUrl)){
                // The kd_file_proxy value is read as host:port, e.g. "host:8080" becomes host and
                // 8080. A value with no colon throws before any connection is made.
                String[] values = proxyUrl.trim().split(":");
                if(values.length < 2){
                    throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "KdMessageSendServiceImpl_17", "taxc-tsate-mservice"));
                }
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                URLConnection urlConnection = url.openConnection(proxy);
                in = urlConnection.getInputStream();
            } else {
                in = url.openStream();
            }

            // The voucher is created only after the stream opens, so an unreachable URL deletes
            // nothing and creates nothing.
            DynamicObject dyn = saveNewSbpzRecord(vo);

            Long pzId = dyn.getLong("id");
            String fileName_end = getFileNameForQxy(name, vo.getString(SbpzMessageVo.Key.TYPENUMBER), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ), "yyyy-MM-dd"), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ), "yyyy-MM-dd"), suffixName);
            boolean uploadFileSuccess  = FileUploadUtils.uploadAttachment(fileName_end, in, "tsate_sbpz_admin", pzId, "tsate");
            if(!uploadFileSuccess){
                throw new KDBizException(ResManager.loadKDString("上传附件失败。", "SbpzRecordSaveUtils_0", "taxc-tsate-mservice"));
            }
        } catch (Exception e) {
            logger.error("message"+e.getMessage());
            logger.error("保存文件和数据时出现异常:"+ ExceptionUtil.toString(e));
            String msg = String.format(ResManager.loadKDString("保存文件和数据时出现异常: %s。", "SbpzRecordSaveUtils_1", "taxc-tsate-mservice"), e.getMessage());
            throw new KDBizException(msg);
        } finally {
            // The stream is closed here whether the method succeeds or fails. A close error is
            // only logged.
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常");
                }
            }
        }

    }


    /**
     * Each base64 string is uploaded as a .jpg attachment of one new voucher. The file name does
     * not depend on the loop index. An empty list still creates a voucher with no attachment.
     */
    public static void dealBase64ImageAndSave(List<String> base64ImgageDatas, SBMessageBaseVo vo){
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
        String name = ((DynamicObject)org.get("org")).getString("name");
        String fileType = ".jpg";
        String suffixName =  DeclareFileSuffixNameEnum.valueOfType(vo.getOperationType())+fileType;
        try {
            DynamicObject dyn = saveNewSbpzRecord(vo);
            Long pzId = dyn.getLong("id");
            for (int i = 0; i < base64ImgageDatas.size(); i++) {
                String base64Image = base64ImgageDatas.get(i);
                String fileName_end = getFileNameForQxy(name, vo.getString(SbpzMessageVo.Key.TYPENUMBER), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ), "yyyy-MM-dd"), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ), "yyyy-MM-dd"), suffixName);
                boolean uploadFileSuccess  = FileUploadUtils.uploadAttachmentBase64Img(fileName_end, base64Image, "tsate_sbpz_admin", pzId, "tsate",null);
                if(!uploadFileSuccess){
                    throw new KDBizException(ResManager.loadKDString("上传附件失败。", "SbpzRecordSaveUtils_0", "taxc-tsate-mservice"));
                }
            }
        } catch (Exception e) {
            logger.error("message"+e.getMessage());
            logger.error("保存文件和数据时出现异常:"+ ExceptionUtil.toString(e));
            String msg = String.format(ResManager.loadKDString("保存文件和数据时出现异常: %s。", "SbpzRecordSaveUtils_1", "taxc-tsate-mservice"), e.getMessage());
            throw new KDBizException(msg);
        }
    }

    /**
     * Joins the four parts with hyphens in the order given.
     */
    private static String getFileName(String org, String sbqj, String number, String suffixName){
        StringBuilder fileName = new StringBuilder(org).append("-").append(sbqj).append("-").append(number).append("-").append(suffixName);
        return fileName.toString();
    }

    /**
     * The declare type code is shown by its enum name. The tax period bounds are formatted by the
     * callers as yyyy-MM-dd.
     */
    private static String getFileNameForQxy(String org, String declareTypeNumber,String skssqq, String skssqz, String suffixName){
        StringBuilder fileName = new StringBuilder(org).append("-").append(DeclareTypeEnum.getNameByCode(declareTypeNumber)).append("-").append(skssqq).append("-").append(skssqz).append("-").append(suffixName);
        return fileName.toString();
    }

    /**
     * A blank number returns null, which makes saveNewSbpzRecord match an empty tax type.
     * Otherwise the id comes from bd_taxcategory by number.
     */
    private static Long getTaxtypeId(String taxTypeNumber) {
        if(StringUtils.isEmpty(taxTypeNumber)){
            return null;
        }
        QFilter filter = new QFilter("number", "=", taxTypeNumber);
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_taxcategory", "id,number", new QFilter[]{filter});
        return dyn.getLong("id");
    }

}
