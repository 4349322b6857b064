/*
 * Keeps a QXY supplier account in step with a local declaration login configuration.
 * syncQxyAccount builds an account model from the config. It updates the remote account when an
 * account id is already stored locally; otherwise it reuses a matching remote account for the
 * organization or creates a new one. It then binds product "0022" and stores the account, bound
 * products and an account status on the config. getAccountIdWithAutoCreate runs the account sync
 * process when no local id exists and then reads the id again. queryAllAccount and checkAccount
 * are thin wrappers over the account API.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.company.TsateQxyAccountBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.service.qxy.QxyAccountProcess;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyAccountApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepAccountData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepAccountQueryData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyLoginTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxySflxEnum;

public class QxyAccountService {
    private static Log logger = LogFactory.getLog(QxyAccountService.class);

    /**
     * 主体变更或第一次绑定主体
     * 流程:<br>
     * 判断是否已经存在账号<br>
     * 存在:修改账号信息<br>
     * 不存在:<br>
     * 尝试根据配置信息查询已存在账号<br>
     * 存在从通道商获取账号id<br>
     * 不存在:创建账号<br>
     * <br>
     * 给该账号绑定产品
     *
     * @param declareConfigDyn
     * @param isSpecial        true特定登录,false常规登录
     */
    public static TaxResult<String> syncQxyAccount(String aggOrgId, DynamicObject declareConfigDyn, Boolean isSpecial) {
        // Only the failure paths set the flag and message; on success this object is returned
        // without data, as its constructor built it.
        TaxResult<String> result = new TaxResult<>();
        Long tsateDeclareConfigId = declareConfigDyn.getLong("id");
        logger.info("开始同步登录配置-配置id{}-特定主体{}", tsateDeclareConfigId, isSpecial);

        //转换参数
        QxyAccountApi.QxyAccountModel accountInfo = translate(declareConfigDyn, aggOrgId, isSpecial);
        // translate already applies these values from the config's specificsubjectlogin field, so
        // either that flag or the caller's isSpecial turns on special login.
        if (isSpecial) {
            accountInfo.setLoginType(1L);
            accountInfo.setSpecType(2L);
        }
        //是否存在账号,不存在按新建,存在按更新
        String areadyExistAccountID = TsateQxyAccountBusiness.getAccountId(aggOrgId, tsateDeclareConfigId, isSpecial);
        // A null or empty stored id means create mode; no local account id is written before the
        // bind step below.
        boolean createModel = StringUtils.isEmpty(areadyExistAccountID);
        logger.info("是否创建模式-{}", createModel);
        //修改/新建账号信息
        TaxResult<RepAccountData> accountResult;
        if (!createModel) {
            accountResult = QxyAccountApi.update(accountInfo, areadyExistAccountID);
        } else {
            // A null first argument queries all accounts of the organization. A failure aborts
            // before any remote or local change.
            TaxResult<RepAccountQueryData> accountQueryResult = QxyAccountApi.queryAccount(null, aggOrgId);
            if (!accountQueryResult.isSuccess()) {
                logger.info("查询组织账号失败");
                result.setSuccess(false);
                result.setMessage(accountQueryResult.getMessage());
                return result;
            }
            RepAccountQueryData accountQueryData = accountQueryResult.getData();
            //根据配置信息尝试查询已存在账号
            String remoteAccountId = accountQueryData.getAccountId(aggOrgId, declareConfigDyn, isSpecial);
            logger.info("当前登录配置是否匹配到通道商已存在账号-{}", remoteAccountId);
            if (StringUtils.isNotEmpty(remoteAccountId)) {
                //存在账号情况
                accountResult = new TaxResult<>();
                RepAccountData d = new RepAccountData();
                // A remote id that is not numeric throws NumberFormatException here.
                d.setAccountId(Long.parseLong(remoteAccountId));
                accountResult.setData(d);
                logger.info("更新已存在账号信息完毕-远端账号{}", remoteAccountId);
            } else {
                accountResult = QxyAccountApi.create(accountInfo);
                logger.info("创建新的账号信息完毕");
            }
        }
        if (!accountResult.isSuccess()) {
            logger.info("更新或创建失败");
            result.setSuccess(false);
            result.setMessage(accountResult.getMessage());
            return result;
        }
        //新建/更新账号成功,本地绑定账号信息
        String resultAccountId;
        // In create mode the id comes from the create response or the matched remote account. In
        // update mode the stored local id is kept, and the update response data is ignored.
        if (createModel) {
            Long accountId = accountResult.getData().getAccountId();
            resultAccountId = accountId.toString();
        } else {
            resultAccountId = areadyExistAccountID;
        }

        //账号绑定产品码
        logger.info("账号开始绑定产品码-账号{}", resultAccountId);
        List<String> bindSuccessProducts = new ArrayList<>(10);
        // The status stays "1" if binding fails and becomes "2" once product "0022" is bound.
        String tsateDeclareConfigAccountStatus = "1";
        // A failed bind does not abort: the account is still saved locally, with an empty product
        // list and status "1".
        TaxResult<RepAccountData> bindResult = QxyAccountApi.bindAccountProduct(resultAccountId, aggOrgId, "0022", isSpecial);
        if (bindResult.isSuccess()) {
            bindSuccessProducts.add("0022");
            tsateDeclareConfigAccountStatus = "2";
        }

        //本地绑定账号到组织
        TsateQxyAccountBusiness.addAccountAndProduct(aggOrgId, accountInfo.getGryhm(), resultAccountId, tsateDeclareConfigId + "", isSpecial, bindSuccessProducts);
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(tsateDeclareConfigId, tsateDeclareConfigAccountStatus);
        return result;
    }

    private static QxyAccountApi.QxyAccountModel translate(DynamicObject tsateQxyDeclareConfigDyn, String aggOrgId, boolean isSpecial) {
        QxyAccountApi.QxyAccountModel accountInfo = new QxyAccountApi.QxyAccountModel();
        //聚合组织id
        accountInfo.setAggOrgId(Long.parseLong(aggOrgId));
        //登录方式
        accountInfo.setDlfs(Long.parseLong(QxyLoginTypeEnum.getQxyDlfsCode(tsateQxyDeclareConfigDyn.getString("logintype"))));
        //登录密码
        accountInfo.setDlmm(tsateQxyDeclareConfigDyn.getString("taxpassword"));
        //登录账号
        accountInfo.setDlzh(tsateQxyDeclareConfigDyn.getString("taxusername"));
        //地区
        String qxydq = QxyCommonService.getQxyAreaCodeByDeclareConfig(tsateQxyDeclareConfigDyn, isSpecial);
        // The area is left unset when no area code can be derived from the config.
        if (StringUtils.isNotEmpty(qxydq)) {
            accountInfo.setDq(Long.parseLong(qxydq));
        }
        //个人用户名
        accountInfo.setGryhm(tsateQxyDeclareConfigDyn.getString("taxmanname"));
        //个人密码
        accountInfo.setGryhmm(tsateQxyDeclareConfigDyn.getString("taxmanpassword"));
        //身份类型
        accountInfo.setSflx(QxySflxEnum.getQxySflxCode(tsateQxyDeclareConfigDyn.getString("dlsf")));
        //手机号码
        accountInfo.setSjhm(tsateQxyDeclareConfigDyn.getString("telephone"));

        // This sets the same special login values as syncQxyAccount does for isSpecial.
        boolean isSpecificLogin = tsateQxyDeclareConfigDyn.getBoolean("specificsubjectlogin");
        if (isSpecificLogin) {
            accountInfo.setLoginType(1L);
            accountInfo.setSpecType(2L);
        }


        return accountInfo;
    }

    public static RepAccountQueryData queryAllAccount(String aggorgId) {
        TaxResult<RepAccountQueryData> result = QxyAccountApi.queryAccount(null, aggorgId);
        // Returns null on a failed query, so callers must check for null before use.
        if (!result.isSuccess()) {
            return null;
        }
        RepAccountQueryData data = result.getData();
        return data;
    }

    /**
     * 登录校验
     *
     * @param aggorgId              聚合组织id
     * @param declareConfigId       登录配置id
     * @param specificsubjectlogin  特定主体登录
     * @return
     */
    public static String checkAccount(String aggorgId, Long declareConfigId, Boolean specificsubjectlogin) {
        // For normal login the aggregated organization id itself is sent as the account id; only
        // special login looks up the stored account id. Only the reply message is returned, not
        // the success flag.
        String accountId = !specificsubjectlogin ? aggorgId : TsateQxyAccountBusiness.getAccountId(aggorgId, declareConfigId, specificsubjectlogin);
        TaxResult<RepAccountQueryData> result = QxyAccountApi.checkAccount(accountId, aggorgId);
        return result.getMessage();
    }

    public static String getAccountIdWithAutoCreate(String aggorgId, DynamicObject declareConfigDyn, boolean isSpecial) {
        // A null config returns null without starting account creation.
        if (declareConfigDyn == null) {
            return null;
        }
        Long declareConfigId = declareConfigDyn.getLong("id");
        String accountId = TsateQxyAccountBusiness.getAccountId(aggorgId, declareConfigId, isSpecial);
        if (StringUtils.isNotEmpty(accountId)) {
            return accountId;
        }
        logger.info("accountid不存在重新下发创建流程-{}", declareConfigId);
        //账号不存在,重新下发账号新建任务
        TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
        msg.setAction("syncQsLoginInfoAction");
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setActionSourceId("DeclareInfoConfigPlugin");
        msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);
        msg.setTsateDeclareConfigId(declareConfigId);
        QxyAccountProcess process = new QxyAccountProcess();
        process.action(msg);
        // The id is read again after the process call, so this can still be null or empty if
        // account creation did not store one.
        return TsateQxyAccountBusiness.getAccountId(aggorgId, declareConfigId, isSpecial);
    }
}
