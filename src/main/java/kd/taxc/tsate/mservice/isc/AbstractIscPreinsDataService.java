/*
 * Base class for upgrade hooks that preload integration-cloud resources after an upgrade SQL
 * script runs. Subclasses supply a service name and a list of resource paths.
 * afterExecuteSqlWithResult calls doPreinit, which reads the first path as classpath text and
 * passes the text to the isc/iscb IscResourceService.importResource call, then converts its
 * ApiResult into an UpgradeResult. The getSuccess, getFail and getResult helpers build
 * UpgradeResult objects for subclasses.
 */
package kd.taxc.tsate.mservice.isc;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 预置集成云数据数据
 */
public abstract class AbstractIscPreinsDataService implements IUpgradeService {
    /**
     * A single logger, named after this abstract class, is shared by all subclasses.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractIscPreinsDataService.class);

    /**
     * 服务名
     * @return 服务名
     */
    public abstract String name();

    /**
     * dts资源路径
     * @return dts资源路径
     */
    public abstract List<String> dtsPath();

    /**
     * 数据预置执行
     * @return 执行结果
     */
    public ApiResult doPreinit() {
        // The result starts as failed. Only a completed importResource call sets success, so every
        // other path ends with the accumulated error text as its message.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        // The error text starts with the service name and a space. Later failures append their
        // reason after it.
        StringBuilder error = new StringBuilder(name()).append(" ");
        // step1 获取dts资源
        LOGGER.info(ResManager.loadKDString("%1$s step1 获取dts资源。", "AbstractIscPreinsDataService_12", "taxc-tsate-mservice", name()));
        // Only the first path is used and the rest are ignored. dtsPath() is called several times,
        // so it should return the same list on each call.
        if (dtsPath() != null && dtsPath().size() >= 1) {
            String dtsPath = dtsPath().get(0);
            LOGGER.info(ResManager.loadKDString("资源路径：%1$s", "AbstractIscPreinsDataService_14", "taxc-tsate-mservice", dtsPath));
            // Read failures are logged inside readTextResource and come back as an empty string,
            // so a missing resource surfaces here as the empty-content error.
            String dtsContent = this.readTextResource(dtsPath);
            if (StringUtils.isEmpty(dtsContent)) {
                error.append(ResManager.loadKDString("tsate 预置集成云数据 dts文件为空，服务名：%1$s。", "AbstractIscPreinsDataService_15", "taxc-tsate-mservice", name()));
            } else {
                LOGGER.info(ResManager.loadKDString("资源读取成功（文本长度：%1$s）。", "AbstractIscPreinsDataService_16", "taxc-tsate-mservice", dtsContent.length()));
                try {
                    // step2 调用集成云微服务导入资源
                    LOGGER.info(ResManager.loadKDString("%1$s step2 调用集成云微服务导入资源。", "AbstractIscPreinsDataService_17", "taxc-tsate-mservice", name()));
                    // Any exception from the remote call is caught. Its message is appended and
                    // logged, and success stays false.
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResource", new Object[] {dtsContent});
                    result.setSuccess(true);
                    LOGGER.info(ResManager.loadKDString("导入完成", "AbstractIscPreinsDataService_18", "taxc-tsate-mservice"));
                } catch (Exception ex) {
                    error.append(ex.getMessage());
                    LOGGER.error(ex.getMessage());
                }
            }
        } else {
            error.append(ResManager.loadKDString("dts文件路径不存在，服务名：%1$s。", "AbstractIscPreinsDataService_13", "taxc-tsate-mservice", name()));
        }
        if (!result.getSuccess()) {
            result.setMessage(error.toString());
        } else {
            result.setMessage(ResManager.loadKDString("%1$s执行成功", "AbstractIscPreinsDataService_10", "taxc-tsate-mservice", name()));
        }
        return result;
    }

    /**
     * 后置升级
     * @return 执行结果
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        ApiResult doResult = this.doPreinit();
        // Both branches copy doPreinit's message into the log; only the success flag differs.
        if (!doResult.getSuccess()) {
            upgradeResult.setSuccess(false);
            upgradeResult.setLog(doResult.getMessage());
        } else {
            upgradeResult.setSuccess(true);
            upgradeResult.setLog(doResult.getMessage());
        }
        // The whole UpgradeResult is serialized with fastjson just for this log line.
        LOGGER.info(ResManager.loadKDString("输出结果:%1$s", "AbstractIscPreinsDataService_11", "taxc-tsate-mservice", JSON.toJSONString(upgradeResult)));
        return upgradeResult;
    }

    /**
     * 读取txt文本资源
     */
    public String readTextResource(String resourcePath) {
        StringBuilder content = new StringBuilder();
        // The resource is resolved from the class loader of the concrete subclass. A missing
        // resource makes requireNonNull throw, and the catch below handles it. With no charset
        // given, InputStreamReader uses the platform default.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(getClass().getClassLoader().getResource(resourcePath)).openStream()))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Every line, including the last, gets "\n", so line endings become "\n" and an
                // empty resource yields "".
                content.append(line).append("\n");
            }
        } catch (Exception ex) {
            StringBuilder erro = new StringBuilder();
            erro.append(ResManager.loadKDString("tsate集成云dts预置服务-读取资源失败。", "AbstractIscPreinsDataService_19", "taxc-tsate-mservice"));
            erro.append(ResManager.loadKDString("资源路径：%1$s。", "AbstractIscPreinsDataService_20", "taxc-tsate-mservice", resourcePath));
            erro.append(ResManager.loadKDString("异常原因：%1$s", "AbstractIscPreinsDataService_21", "taxc-tsate-mservice", ex.getMessage()));
            LOGGER.error(erro.toString());
        }
        return content.toString();
    }

    /**
     *  构造成功结果
     */
    public UpgradeResult getSuccess(String log, String el){
        // This overload passes null as the error info.
        return getResult(true, log, null, el);
    }

    /**
     *  构造成功结果
     */
    public UpgradeResult getSuccess(String log, String erroInfo, String el){
        return getResult(true, log, erroInfo, el);
    }

    /**
     *  构造失败结果
     */
    public UpgradeResult getFail(String log, String erroInfo, String el){
        return getResult(false, log, erroInfo, el);
    }

    /**
     * 构造结果
     */
    public UpgradeResult getResult(Boolean success, String log, String erroInfo, String el){
        // All three helpers delegate here, and each argument is copied onto the result as given.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setLog(log);
        upgradeResult.setSuccess(success);
        upgradeResult.setErrorInfo(erroInfo);
        upgradeResult.setEl(el);
        return upgradeResult;
    }
}
