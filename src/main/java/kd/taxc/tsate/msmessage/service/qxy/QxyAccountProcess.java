/*
 * Keeps the QXY channel's login accounts in step with the tax declare configuration.
 * channelSyncQsLoginInfo looks up the enterprise id for the taxpayer number. When that id is
 * empty, or needQxyAccount finds no multi-account use, it only syncs company info through
 * QxyCompanyInfoService. Otherwise it first makes sure the org's own non-specific config is linked
 * to an account. It then syncs the current config cached in the context, unless the org-config
 * sync already covered it. Failures are reported through the context's task-fail flag and message;
 * the method returns null on every path.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyAccountBusiness;
import kd.taxc.tsate.business.process.accountprocess.AbstractAccountProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyAccountService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCompanyInfoService;

public class QxyAccountProcess extends AbstractAccountProcessService {

    private static final Log logger = LogFactory.getLog(QxyAccountProcess.class);

    @Override
    protected Object channelSyncQsLoginInfo(AccountTaskContext context) {

        //如无资源，新建账户
        String qyId = TsateCompanyInfoBusiness.getQyId(context.getNsrsbh(), SupplierEnum.QXY);
        // An empty enterprise id short-circuits to false without querying, so only company info is
        // synced.
        boolean needQxyAccount = StringUtils.isEmpty(qyId) ? false : needQxyAccount(context.getOrgId(), qyId);
        logger.info(">>开始同步或创建qyid");
        if (!needQxyAccount) {
            //同步企业信息
            syncQyInfo(context);
            logger.info(">>不需要用到多账号结束任务");
            return null;
        }
        boolean currentConfigSynced = false;
        // 检查本公司配置是否已经关联多账号
        String bztAccount = TsateQxyAccountBusiness.getAccountId(qyId, context.getTsateDeclareConfigId(), false);
        logger.info("检查本地是否存在本主体对应的账号id-{}", bztAccount);
        if (StringUtils.isEmpty(bztAccount)) {
            // 本主体未关联, 创建
            DynamicObject bztDeclareConfigDyn = queryBztDeclareConfig(context.getOrgId());
            if (bztDeclareConfigDyn == null) {
                // 本主体配置不存在, 使用当前配置
                bztDeclareConfigDyn = (DynamicObject) context.getCustomExtProp("extprop_cacheddyn_tsatedeclareconfig");
            }
            Long bztDeclareConfigId = bztDeclareConfigDyn.getLong("id");
            TaxResult bztSyncResult = QxyAccountService.syncQxyAccount(qyId, bztDeclareConfigDyn, false);
            logger.info("创建本主体账号结束");
            // If the org's own config is the current one and it has just been synced successfully
            // with its own flag, the second sync below is skipped.
            if (bztSyncResult.isSuccess() && !bztDeclareConfigDyn.getBoolean("specificsubjectlogin")
                    && bztDeclareConfigId.longValue() == context.getTsateDeclareConfigId().longValue()) {
                // 本主体就是当前处理的主体
                currentConfigSynced = true;
            }
        }
        // When the org config was already linked, currentConfigSynced stays false, so the current
        // config is always synced in that case.
        if (currentConfigSynced) {
            return null;
        }
        logger.info("开始同步当前税局登录配置到多账号");
        // 当前主体未关联, 需要同步
        DynamicObject currentDyn = (DynamicObject) context.getCustomExtProp("extprop_cacheddyn_tsatedeclareconfig");
        // 是否特定主体登录
        boolean isSpecialLogin = currentDyn.getBoolean("specificsubjectlogin");
        // Only this sync's result can fail the task. The result of the org-config sync above only
        // decides whether this sync runs.
        TaxResult syncAccountResult = QxyAccountService.syncQxyAccount(qyId, (DynamicObject) context.getCustomExtProp("extprop_cacheddyn_tsatedeclareconfig"), isSpecialLogin);
        // A failure with a null message keeps whatever task message the context already held.
        if(!syncAccountResult.isSuccess()){
            context.setTaskFail(true);
            String msg = syncAccountResult.getMessage();
            if (msg!=null) {
                context.setTaskMsg(msg);
            }
        }
        return null;
    }

    /**
     * The context's extension properties are copied into the request first. declareconfigid is put
     * afterwards, so it replaces a same-named property.
     */
    private void syncQyInfo(AccountTaskContext context) {
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setNsrsbh(context.getNsrsbh());
        vo.setSbdq(context.getXzqh());
        vo.setOrg(context.getOrgId() + "");
        if (vo.getParams() == null) {
            vo.setParams(new HashMap<>(16));
        }
        vo.getParams().putAll(context.getCustomExtProps());
        vo.getParams().put("declareconfigid", context.getTsateDeclareConfigId());
        ApiResult result = QxyCompanyInfoService.dealCompanyInfo(vo);
        if (!result.getSuccess()) {
            logger.info("创建企业失败：{}", JSON.toJSONString(result));
            context.setTaskFail(true);
            context.setTaskMsg(result.getMessage());
        }
    }

    /**
     * Only configs with specificsubjectlogin "0" count as the org's own config. When several
     * match, the first one returned by load is used; none gives null.
     */
    private DynamicObject queryBztDeclareConfig(Long orgId) {
        QFilter q = new QFilter("org", "=", orgId);
        q.and("specificsubjectlogin","=","0");
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_config", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus", new QFilter[]{q});
        if (dyns.length > 0) {
            return dyns[0];
        }
        return null;
    }

    /**
     * Multi-account use is decided in two steps. The first is any QXY account whose aggorgid
     * equals the enterprise id. Failing that, any declare config of the org with
     * specificsubjectlogin "1" also counts.
     */
    private boolean needQxyAccount(Long orgId,String qyId){
        QFilter q = new QFilter("aggorgid","=",qyId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_qxy_account","id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus",new QFilter[]{q});
        if (dyns.length>0) {
            return true;
        }
        q = new QFilter("org","=",orgId);
        q.and("specificsubjectlogin","=","1");
        dyns = BusinessDataServiceHelper.load("tsate_declare_config","id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus",new QFilter[]{q});
        if (dyns.length>0) {
            return true;
        }
        return false;
    }
}
