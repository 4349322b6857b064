/*
 * Handles the "sbqc" declaration-list download from ZWY. handle fetches the result by refreshing a
 * history download task. It returns at once if the call failed. Otherwise it parses the
 * taxStatusList entries into rows, builds and saves the group, and then downloads the listed
 * images and stores them as attachments on that group. The outcome of the attachment step sets the
 * status of the direct-declare log record: 2 for success, 3 for failure.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.zwy.ZwySbqcService;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwySbqcDownloadApiData;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwySbqcDownloadApiTaxstatusData;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class ZwyHandlerSbqcStrategy extends AbstractZwyBaseDataHandler implements SbsxxzHandlerStrategy {

	private static Log logger = LogFactory.getLog(ZwyHandlerSbqcStrategy.class);
	/**
	 * The task type passed to the parent for both the download and the task submission.
	 */
	private static final String BUSINESSTYPE = "sbqc";

	@Override
	public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
		// checklist, bodys(数据信息), 不同税种类型
		handle(BUSINESSTYPE, sbsxxzVo);
	}

	/**
	 * Submits a task only; the data is picked up later by handlerSbsxxzDownLoad.
	 */
	@Override
	public ApiResult handlerSbsxxzSubmitTask(SBMessageBaseVo sbsxxzVo) {
		// 大量税种下载(提交请求)
		return super.handlerSbsxxzSubmitTask(BUSINESSTYPE, sbsxxzVo);
	}

	@Override
	public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
		String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
		logger.info("zwy - sbsxxz 发起申报事项下载请求 nsrsbh={} type={}", nsrsbh, taskType);
		// Replaces the parent's direct declareDataQuery call with a refresh of the history
		// download task for this message.
		return ZwySbqcService.refreshHistoryDownloadTask(vo);

	}

	/**
	 * 赋值申报事项
	 */
	@Override
	public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
		// 复用父类属性赋值, 再做个性化赋值
		DynamicObject body = super.buildBody(dataMap, checklist, vo);
		// The declaration item name comes from the tax type name copied in declareDataInfo.
		body.set(MetadataUtil.slipNumber("checklist.sbsx"), vo.getSbzlMc());
		// declareDataInfo builds period as [periodBegin, periodEnd], so index 0 is the start and
		// index 1 is the end.
		List<String> period = vo.getPeriod();
		Date skssqq =DateUtils.stringToDate(period.get(0));
		Date skssqz =DateUtils.stringToDate(period.get(1));
		if(!(skssqq.before(skssqq))) {
			swapDate(skssqq,skssqz);
		}
		body.set(MetadataUtil.slipNumber("checklist.skssqq"), skssqq);
		body.set(MetadataUtil.slipNumber("checklist.skssqz"), skssqz);
		// sbzt holds the declare status text and jkzt holds paystate, which is 1 when paid and 0
		// otherwise.
		body.set(MetadataUtil.slipNumber("checklist.sbzt"), vo.isSb());
		body.set(MetadataUtil.slipNumber("checklist.jkzt"), vo.getPaystate());
		String debitEnd = vo.getDebitEnd();
		// The optional dates and the amount are written only when present, so an empty value
		// leaves the field unset instead of failing to parse.
		if (ObjectUtils.isNotEmpty(debitEnd)) {
			body.set(MetadataUtil.slipNumber("checklist.jkqx"), DateUtils.stringToDate(debitEnd));
		}
		String sbrq = vo.getSbrq();
		if (ObjectUtils.isNotEmpty(sbrq)) {
			body.set(MetadataUtil.slipNumber("checklist.sbrq"), DateUtils.stringToDate(sbrq));
		}
		String jkrq = vo.getJkrq();
		if (ObjectUtils.isNotEmpty(jkrq)) {
			body.set(MetadataUtil.slipNumber("checklist.jkrq"), DateUtils.stringToDate(jkrq));
		}
		if (ObjectUtils.isNotEmpty(vo.getAmount())) {
			body.set(MetadataUtil.slipNumber("checklist.ybtse"), BigDecimalUtil.stringToBigDecimal(vo.getAmount()));
		}
		return body;
	}

	/**
	 * This override ignores the key and success-code arguments: success is taken from ApiResult
	 * and the payload is parsed through ZwySbqcDownloadApiData.
	 */
	@Override
	/**
	 * 处理返回数据
	 */
	protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result, String codeNumber, String succesCode,
			String dataNumber, Class<T> voClass) {
		// 处理返回
		if (!result.getSuccess()) {
			String notify = ResManager.loadKDString("调用申报事项下载接口失败。 %1$s",
					"AbstractBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]);
			// The localized template's %1$s is filled with the interface message, and the call
			// aborts with KDBizException.
			String notifyMsg = String.format(notify, result.getMessage());
			throw new KDBizException(notifyMsg);
		} else {
            List<ZwySbsxxzRespVo> resultList = new ArrayList<>(12);
            // 转化为json对象
            JSONObject jsonObject = JSONArray.parseObject(result.getData().toString());
            ZwySbqcDownloadApiData zwySbqcDownloadApiData = new ZwySbqcDownloadApiData();
            zwySbqcDownloadApiData.parse(jsonObject);
            List<ZwySbqcDownloadApiTaxstatusData> taxStatusList = zwySbqcDownloadApiData.getData().getTaxStatusList();
            // An empty or missing taxStatusList yields an empty list, so the group is saved with
            // no rows.
            if (ObjectUtils.isEmpty(taxStatusList)) {
                return (List<T>) resultList;
            }
            for (ZwySbqcDownloadApiTaxstatusData taxstatus : taxStatusList) {
                ZwySbsxxzRespVo resp = new ZwySbsxxzRespVo();
                resp.setZsxmMc(taxstatus.getZsxm());
                resp.setZspmMc(taxstatus.getZspm());
                resp.setPeriodBegin(taxstatus.getPeriodBegin());
                resp.setPeriodEnd(taxstatus.getPeriodEnd());
                resp.setTaxType(taxstatus.getTaxTypeName());
                // A non-empty declareStatus is kept as its string form in both sbzt and sb;
                // otherwise both are set to "".
                resp.setSbzt(ObjectUtils.isNotEmpty(taxstatus.getDeclareStatus()) ? taxstatus.getDeclareStatus().toString() : "");
                resp.setSb(ObjectUtils.isNotEmpty(taxstatus.getDeclareStatus()) ? taxstatus.getDeclareStatus().toString() : "");
                // Example: a debitStatus of true gives 1, while false or missing gives 0.
                resp.setPaystate(ObjectUtils.isEmpty(taxstatus.getDebitStatus()) || !taxstatus.getDebitStatus() ? 0 : 1);
                resp.setPeriod(Arrays.asList(taxstatus.getPeriodBegin(), taxstatus.getPeriodEnd()));
                resp.setDebitEnd(taxstatus.getJkqx());
                resp.setSbqx(taxstatus.getSbqx());
                resp.setSbzlMc(taxstatus.getTaxTypeName());
                resp.setDebitEnd(taxstatus.getJkqx());
                resp.setSbrq(taxstatus.getSbrq());
                resp.setAmount(taxstatus.getYbtse());
                resp.setJkrq(taxstatus.getJkrq());
                resultList.add(resp);
            }
            return (List<T>) resultList;
        }

	}

	/**
	 * Unlike the parent, this version stops without creating or saving a group when the result is
	 * null or unsuccessful, and the log record status is left unchanged.
	 */
	@Override
	public void handle(String taskType, SBMessageBaseVo sbsxxzVo) {

		Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);

		ApiResult result = doDataQuery(taskType, sbsxxzVo);
		if (ObjectUtils.isEmpty(result) || !result.getSuccess()) {
			return;
		}
		DynamicObject groupInstance = newGroupInstance(sbsxxzVo);

		List<ZwySbsxxzRespVo> zwySbsxxzRespVos = declareZwyDataInfo(result);

		// 构建模型数据
		buildBodys(groupInstance, zwySbsxxzRespVos, taxOrgId);

		// 保存
		savaData(groupInstance);
		// 处理文件
		ApiResult apiResult = null;
		// Attachments are handled after savaData, because they are linked to the group id.
		apiResult = dealUrlAndSave(groupInstance, result);

		// Without a record id, 0 is used so that Long.parseLong still succeeds.
		String rocordId = ObjectUtils.isNotEmpty(sbsxxzVo.getString(SbsxxzMessageVo.Key.RECORD_ID))
				? sbsxxzVo.getString(SbsxxzMessageVo.Key.RECORD_ID) : "0";
		if (apiResult.getSuccess()) {
			// Status "2" marks success and "3" marks failure; the failure carries the attachment
			// step's message.
			DirectDeclareLogUtils.updateStatus(Long.parseLong(rocordId), "2", new StringBuilder());
		} else {
			DirectDeclareLogUtils.updateStatus(Long.parseLong(rocordId), "3", new StringBuilder(apiResult.getMessage()));
		}

	}

	private void swapDate(Date skssqq, Date skssqz) {
		Date midDate = skssqq;
		skssqq = skssqz;
		skssqz = midDate;
	}

	/**
	 * Reparses the same result to read imagesList and downloads each distinct URL, optionally
	 * through the kd_file_proxy. Each file is uploaded as an attachment on tsate_checklist_group.
	 * A failure in one file is logged and skipped; only a bad proxy setting or an outer exception
	 * makes the returned result unsuccessful.
	 */
	public ApiResult dealUrlAndSave(DynamicObject groupInstance, ApiResult result) {
		InputStream in = null;
		ApiResult apiResult = new ApiResult();
		apiResult.setSuccess(true);
		try {
			if (!ObjectUtils.isEmpty(result)) {
				if (ObjectUtils.isEmpty(result) || !result.getSuccess() || ObjectUtils.isEmpty(result.getData())) {
					return apiResult;
				}
				// The group id is needed both to attach files and to reload the group for the xqzs
				// flag.
				Long groupId = groupInstance.getLong("id");
				// 处理截图
				Set<String> urlSet = new HashSet<>(10);
				// 转化为json对象
				JSONObject jsonObject = JSONArray.parseObject(result.getData().toString());
				ZwySbqcDownloadApiData zwySbqcDownloadApiData = new ZwySbqcDownloadApiData();
				zwySbqcDownloadApiData.parse(jsonObject);

				List<String> imagesList = zwySbqcDownloadApiData.getData().getImagesList();
				if (ObjectUtils.isEmpty(imagesList)) {
					return apiResult;
				}

				// The set removes duplicate URLs, and the null and empty entries are dropped so
				// only real addresses are fetched.
				urlSet.addAll(imagesList);
				urlSet.remove(null);
				urlSet.remove("");


				// count only advances after a successful upload, so the file numbers stay
				// consecutive: 1, 2, 3 and so on, even when some files fail.
				int count = 1;
				// Loads the tax organisation's org reference to use its name as the file name
				// prefix.
				DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg",  "org",new QFilter[]{new QFilter("id", "=",
						Long.valueOf(groupInstance.getLong("org")))});
				String name = org.getString("org.name");
				for (String screenUrl : urlSet) {
					// The extension is the text from the last dot. For example, "/a.png?t=1" gives
					// ".png?t=1", which is then cut at '?' to ".png". A URL without a dot throws
					// here, and the per-file catch logs it.
					String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
					if (fileType.contains("?")) {
						int queryIndex = fileType.indexOf('?');
						fileType = fileType.substring(0, queryIndex);
					}
					//申报清册
					String suffixName = String.format(ResManager.loadKDString("申报清册%s", "QxyHandlerSbqcStrategy_19", "taxc-tsate-mservice", new Object[0]), fileType);
					// The URL is rewritten through the ZWY gateway handling before the connection
					// is opened.
					screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, SupplierEnum.ZWY);
					URL url = new URL(screenUrl);
					Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
					String proxyUrl = configMap.get("kd_file_proxy");
					try {
						if (StringUtils.isNotEmpty(proxyUrl)) {
							// The proxy must be "host:port". Fewer than two parts marks the whole
							// result failed and stops processing the remaining URLs.
							String[] values = proxyUrl.trim().split(":");
							if (values.length < 2) {
								logger.error(ResManager.loadKDString("代理配置格式错误", "KdMessageSendServiceImpl_17",
										"taxc-tsate-mservice", new Object[0]));
								apiResult.setSuccess(false);
								apiResult.setMessage(ResManager.loadKDString("代理配置格式错误", "KdMessageSendServiceImpl_17",
										"taxc-tsate-mservice", new Object[0]));
								break;
							}

							Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
							in = url.openConnection(proxy).getInputStream();
						}
						else {
							in = url.openStream();
						}
						// The first tax status entry's period start goes into every file name;
						// when it is missing, that part stays empty.
						String periodBegin = "";
						if (ObjectUtils.isNotEmpty(zwySbqcDownloadApiData) && ObjectUtils.isNotEmpty(zwySbqcDownloadApiData.getData())
								&& ObjectUtils.isNotEmpty(zwySbqcDownloadApiData.getData().getTaxStatusList())
								&& ObjectUtils.isNotEmpty(zwySbqcDownloadApiData.getData().getTaxStatusList().get(0))
								&& ObjectUtils.isNotEmpty(((ZwySbqcDownloadApiTaxstatusData) zwySbqcDownloadApiData.getData().getTaxStatusList().get(0)).getPeriodBegin())) {
							periodBegin = ((ZwySbqcDownloadApiTaxstatusData) zwySbqcDownloadApiData.getData().getTaxStatusList().get(0)).getPeriodBegin();
						}
						// Example: the org name "OrgA", a period start P, count 2 and a suffix S
						// give "OrgA-P-2-S".
						String fileName_end = getFileName(name, periodBegin, String.valueOf(count), suffixName);
						boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(
								fileName_end, in, "tsate_checklist_group",
								groupId, "tsate");
						if (!uploadFileSuccess) {
							// 上传失败后，这里待定处理逻辑
							logger.error("上传附件失败。goupId={}", groupId);
						} else {
							count++;
						}
					} catch (Exception e) {
						// 单个文件失败不影响其余文件
						logger.error("保存文件和数据时出现异常:" + ExceptionUtil.toString(e));
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
							}
						}
					}
				}
				// The group's xqzs is set to "1" whenever at least one usable URL was listed,
				// whether or not any upload succeeded.
				if(!urlSet.isEmpty()){
					DynamicObject record = BusinessDataServiceHelper.loadSingle(groupId,
							"tsate_checklist_group");
					if (record !=null){
						record.set("xqzs", "1");
						SaveServiceHelper.update(record);
					}
				}

			}

		} catch (Exception e) {
			// Failures outside the per-file handling, such as parsing or the org lookup, turn the
			// result into a failure with a localized message.
			logger.error("保存文件和数据时出现异常:" + ExceptionUtil.toString(e));
			apiResult.setSuccess(false);
			apiResult.setMessage(ResManager.loadKDString("保存文件和数据时出现异常", "ZwySbqcService_1", "taxc-tsate-mservice", new Object[0]));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		return apiResult;

	}

	/**
	 * Joins the parts with "-" in the order org name, period start, sequence number, suffix.
	 */
	private String getFileName(String org, String fromDate, String number, String suffixName) {
		StringBuilder fileName = new StringBuilder(org).append("-").append(fromDate).append("-")
				.append(number).append("-").append(suffixName);
		//文件名
		return fileName.toString();
	}

}
