/*
 * Sets up an individual income tax account with the QXY supplier as a chain of remote steps.
 * channelSyncGsLoginInfo first makes sure a QXY company id exists, then looks up the org name and
 * QXY area code. After that it orders the product, saves the registration numbers (djxh) and
 * verifies the login password. The steps pass data to each other only through the context's custom
 * ext props, so each step relies on values stored by an earlier one. A failing step does not
 * throw; it sets taskFail and taskMsg on the context, and the caller stops at the next isTaskFail
 * check.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.process.accountprocess.AbstractGsAccountProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyGsAccountApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.CheckPasswordRep;
import kd.taxc.tsate.msmessage.service.qxy.bean.ComanyRegisterInfoRep;
import kd.taxc.tsate.msmessage.service.qxy.bean.ProductPurchaseRep;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCommonService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCompanyInfoService;

public class QxyGsAccountProcess extends AbstractGsAccountProcessService {
    private static final Log logger = LogFactory.getLog(QxyGsAccountProcess.class);

    /**
     * Keys into the context's custom ext props: syncQyInfo writes qyid, channelSyncGsLoginInfo
     * writes orgName and qxyAreaCode, and later steps read them back with a String cast.
     */
    private final String PROCESS_CACHEKEY_QYID = "qyid";
    private final String PROCESS_CACHEKEY_ORGNAME = "orgName";
    private final String PROCESS_CACHEKEY_QXYAREACODE = "qxyAreaCode";


    @Override
    protected void channelSyncGsLoginInfo(AccountTaskContext context)
    {
        logger.info("channelSyncGsLoginInfo 1");

        // This runs first and is checked at once, because syncDjxh and checkAccountStatus both
        // need the qyid it stores.
        syncQyInfo(context);
        if (context.isTaskFail()) {
            return;
        }

        logger.info("channelSyncGsLoginInfo 2");


        //通过组织id查询组织名称
        TaxmainDomain taxmainData = new TaxmainDomain();
        taxmainData.loadByOrgIds(Collections.singletonList(context.getOrgId()));
        // The org data is loaded for this single org, and the name is taken for the CHAIN_MAINLAND
        // taxation system.
        String orgName = taxmainData.getOrgName(context.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
        context.addCustomExtProp(PROCESS_CACHEKEY_ORGNAME,orgName);

        //区县
        String dq = QxyCommonService.getQxyAreaCodeByOrgId(context.getOrgId());
        // Both orgName and the area code must be stored before productPurchase, which reads them
        // from the context rather than taking them as parameters.
        context.addCustomExtProp(PROCESS_CACHEKEY_QXYAREACODE,dq);

        logger.info("channelSyncGsLoginInfo 3");

        productPurchase(context);

        logger.info("channelSyncGsLoginInfo 4");

        if (context.isTaskFail()) {
            return;
        }


        syncDjxh(context);

        logger.info("channelSyncGsLoginInfo 5");

        if (context.isTaskFail()) {
            return;
        }

        checkAccountStatus(context);
        logger.info("channelSyncGsLoginInfo 6");

        if (context.isTaskFail()) {
            return;
        }



    }

    /**
     * Reuses a QXY company id already stored locally for this taxpayer number; only when none is
     * found does it create the company remotely through dealCompanyInfo.
     */
    private void syncQyInfo(AccountTaskContext context) {
        String nsrsbh = context.getNsrsbh();

        //查询本地是否已经创建
        String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        boolean alreadyCreateQy = StringUtils.isNotEmpty(qyId);
        if (alreadyCreateQy) {
            context.addCustomExtProp(PROCESS_CACHEKEY_QYID,qyId);
            return;
        }


        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setNsrsbh(context.getNsrsbh());
        vo.setSbdq(context.getXzqh());
        vo.setOrg(context.getOrgId() + "");

        // 将context的customProps转换为Map<String,Object>格式，传给vo的params属性
        // 由于vo.getParams默认可能为null，这里先初始化
        if (vo.getParams() == null) {
            vo.setParams(new HashMap<>(16));
        }
        // Every current ext prop is forwarded as a request parameter, and the two puts below then
        // override any entries with the same keys.
        vo.getParams().putAll(context.getCustomExtProps());

        // 添加声明配置ID参数
        vo.getParams().put("declareconfigid", context.getTsateDeclareConfigId());

        // 添加标记，表示是个人所得税
        // 个税一律true
        vo.getParams().put("IndividualIncomeTax", "true");

        ApiResult result = QxyCompanyInfoService.dealCompanyInfo(vo);
        if (result.getSuccess()) {
            // On success the result data is cast to a map, and its qyid entry is cached for later
            // steps.
            Map<String, Object> data = (Map<String, Object>) result.getData();

            //放到缓存
            context.addCustomExtProp(PROCESS_CACHEKEY_QYID,data.get("qyid"));
            return;
        }

        //失败的
        logger.info("创建企业失败：{}", JSON.toJSONString(result));
        context.setTaskFail(true);
        context.setTaskMsg(result.getMessage());

    }



    /**
     * Orders the single product code held in gsPurchaseCode for the taxpayer. There are two
     * separate failures: a failed call passes on the API message, and a successful call whose
     * purchase status is false sets a localized "order failed" message.
     */
    private void productPurchase(AccountTaskContext context)
    {
        String orgName = (String) context.getCustomExtProp(PROCESS_CACHEKEY_ORGNAME);
        String nsrsbh =  context.getNsrsbh();
        String dq =  (String) context.getCustomExtProp(PROCESS_CACHEKEY_QXYAREACODE);
        String gsPurchaseCode = "0025";

        TaxResult<ProductPurchaseRep>  r = QxyGsAccountApi.productPurchase(nsrsbh,orgName,dq, Collections.singletonList(gsPurchaseCode));
        if (!r.isSuccess()) {
            logger.info("订购产品失败：{}", JSON.toJSONString(r));
            context.setTaskFail(true);
            context.setTaskMsg(r.getMessage());
            return;
        }

        // The status is looked up by the same code that was ordered, so both must stay in step if
        // the code changes.
        Boolean purchaseSunncess = r.getData().getPurchaseStatus(gsPurchaseCode);
        //需要判断是否订购成功
        if(!purchaseSunncess){
            logger.info("订购产品失败：{}", JSON.toJSONString(r));
            context.setTaskFail(true);
            context.setTaskMsg(ResManager.loadKDString("个税产品订购失败。", "QxyGsAccountProcess_0", "taxc-tsate-mservice"));
        }
    }

    /**
     * Fetches the registration info for the company and saves one record for each returned item,
     * holding its djxh and tax authority name. An empty list saves nothing and still counts as
     * success.
     */
    private void syncDjxh(AccountTaskContext context)
    {
        String qyId = (String) context.getCustomExtProp(PROCESS_CACHEKEY_QYID);
        String orgName = (String) context.getCustomExtProp(PROCESS_CACHEKEY_ORGNAME);
        String nsrsbh = context.getNsrsbh();
        String dq = (String) context.getCustomExtProp(PROCESS_CACHEKEY_QXYAREACODE);

        TaxResult<ComanyRegisterInfoRep>  r = QxyGsAccountApi.getCompanyRegisterInfo(qyId,orgName,nsrsbh,dq);
        if (!r.isSuccess()) {
            logger.info("同步登记序号信息：{}", JSON.toJSONString(r));
            context.setTaskFail(true);
            context.setTaskMsg(r.getMessage());
            return;
        }

        ComanyRegisterInfoRep repData = r.getData();
        for(ComanyRegisterInfoRep.Info infoItem : repData.getInfoList()){
            String djxh =infoItem.getDjxhid();
            String zgswjgmc =infoItem.getZgswjgmc();

            TsateQxyGsAccountBusiness.saveInfo(qyId,dq,nsrsbh,zgswjgmc,djxh,null,null);
        }
    }

    /**
     * Verifies the configured login credentials for the djxh stored by syncDjxh, then saves the
     * account id that QXY returns.
     */
    private void checkAccountStatus(AccountTaskContext context)
    {
        String qyId = (String) context.getCustomExtProp(PROCESS_CACHEKEY_QYID);
        String orgName = (String) context.getCustomExtProp(PROCESS_CACHEKEY_ORGNAME);
        String nsrsbh = context.getNsrsbh();
        String dq = (String) context.getCustomExtProp(PROCESS_CACHEKEY_QXYAREACODE);

        // The djxh is read back from local storage rather than taken from syncDjxh's response, so
        // it depends on that earlier save.
        String djxh = TsateQxyGsAccountBusiness.getDjxh(qyId,dq,null);

        // The declare-config record is expected to be placed in the context under this key by code
        // outside this class, and it is read without a null check.
        DynamicObject tsateQxyGsDeclareConfigDyn = (DynamicObject) context.getCustomExtProp("extprop_cacheddyn_tsatedeclareconfig");

        QxyGsAccountApi.QxyGsAccountModel accountInfo = new QxyGsAccountApi.QxyGsAccountModel();
        accountInfo.setAggOrgId(qyId);
        accountInfo.setAreaid(dq);
        accountInfo.setCheckPassword("Y");
        accountInfo.setNsrsbh(nsrsbh);
        accountInfo.setQymc(orgName);

        // A logintype of "2" sends mmlx "2" with the real-name account and password. A logintype
        // of "9" sends mmlx "0" with the declare password. Any other value sends no credentials.
        String mmlx =  tsateQxyGsDeclareConfigDyn.getString("logintype");
        if("2" .equals(mmlx)){
            //实名认证
            accountInfo.setMmlx("2");

            accountInfo.setSmzh( tsateQxyGsDeclareConfigDyn.getString("realnameaccount") );

            String smmm = tsateQxyGsDeclareConfigDyn.getString("realnamepassword");
            // Only non-empty passwords are encrypted; a null or empty value is passed on
            // unchanged.
            smmm = StringUtils.isEmpty(smmm) ? smmm : RsaCryptTools.qxyDataEncrypt(smmm);
            accountInfo.setSmmm(smmm);

        }else if("9" .equals(mmlx)){
            accountInfo.setMmlx("0");
            String sbmm = tsateQxyGsDeclareConfigDyn.getString("declarepassword");
            sbmm = StringUtils.isEmpty(sbmm) ? sbmm:  RsaCryptTools.qxyDataEncrypt(sbmm);
            accountInfo.setSbmm(sbmm);
        }
        accountInfo.setDjxhid(djxh);
        accountInfo.setAreaid(dq);
        accountInfo.setBmbh("");
        accountInfo.setBmmc("");

        TaxResult<CheckPasswordRep>  r = QxyGsAccountApi.checkPassword(accountInfo);
        if (!r.isSuccess()) {
            logger.info("同步登记序号信息：{}", JSON.toJSONString(r));
            context.setTaskFail(true);
            context.setTaskMsg(r.getMessage());
            return;
        }
        CheckPasswordRep repData = r.getData();
        String accountId = repData.getAccountId();
        // Only the account id, plus the keys needed to find the record, are passed; the nsrsbh and
        // tax authority name arguments are null here.
        TsateQxyGsAccountBusiness.saveInfo(qyId,dq,null,null,djxh,null,accountId);


    }

}
