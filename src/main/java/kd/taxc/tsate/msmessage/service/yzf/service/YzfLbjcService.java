/*
 * Starts two kinds of remote report tasks for one declare record. startLbjcTask and
 * startJkjgxxTask derive kjnd and kjqj from the vo and call YzfApi. On failure they mark the
 * record FAIL through DirectDeclareLogUtils and return an unsuccessful ApiResult carrying the same
 * text. refresh hands the vo to YzfHandlerSbjgxxStrategy for the download step.
 */
package kd.taxc.tsate.msmessage.service.yzf.service;

import java.util.Date;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.yzf.YzfMessageSendConstant;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.GzsjDeclareService;
import kd.taxc.tsate.msmessage.service.sbsxxz.yzf.YzfHandlerSbjgxxStrategy;
import kd.taxc.tsate.msmessage.service.yzf.api.YzfApi;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepData;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepHelper;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepTaskLbjcData;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class YzfLbjcService {

    private static final Log logger = LogFactory.getLog(GzsjDeclareService.class);


	public static ApiResult startLbjcTask(SBMessageBaseVo vo){

		String qyId = vo.getQybdid();
		int kjnd,kjqj;
		// The period comes from skssqz when it is present; otherwise it comes from the month
		// before the current date, as year and month values.
		if (vo.getSkssqz() != null) {
			kjnd = DateUtils.getYearOfDate(vo.getSkssqz());
			kjqj = DateUtils.getMonthOfDate(vo.getSkssqz());
		} else {
			Date lastMonth = DateUtils.addMonth(new Date(),-1);
			kjnd = DateUtils.getYearOfDate(lastMonth);
			kjqj = DateUtils.getMonthOfDate(lastMonth);
		}
		// areacode is null when sbdq has no entry in the map.
		String areacode = (String) YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq());
		RepData rep = YzfApi.startLbjc(qyId, kjnd, kjqj, areacode);
		// Re-parses the same raw text as RepTaskLbjcData to reach messageList and success, which
		// RepData does not expose.
		RepTaskLbjcData repLbjc = (RepTaskLbjcData) RepHelper.translate(rep, new RepTaskLbjcData());
		ApiResult result = new ApiResult();
		// 校验检查结果
		if (!rep.getCode().equals("0") || (repLbjc.getResultSuccess() != null && !repLbjc.getResultSuccess())) {
			StringBuilder failedLog = new StringBuilder();
			String repMessage = repLbjc.getMessage();
			if (repMessage != null && !rep.getCode().equals("0")) {
				failedLog.append(rep.getMessage());
			}
			// Messages from messageList are appended after the top-level message, so both sources
			// end up in one log string.
			String resultMessage = repLbjc.getAllMessageListErro();
			if (resultMessage != null) {
				failedLog.append(resultMessage);
			}

			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
			logger.info("云账房漏报检查任务发起失败");
			result.setSuccess(false);
			result.setMessage(failedLog.toString());
		} else{
			logger.info("云账房漏报检查任务发起成功");
			result.setSuccess(true);
		}
		return result;
	}

	public void refresh(SBMessageBaseVo vo){
		YzfHandlerSbjgxxStrategy hadler = new YzfHandlerSbjgxxStrategy();
		hadler.handlerSbsxxzDownLoad(vo);

	}
	public static ApiResult startJkjgxxTask(SBMessageBaseVo vo){

		String qyId = vo.getQybdid();
		int kjnd,kjqj;
		if (vo.getSkssqz() != null) {
			kjnd = DateUtils.getYearOfDate(vo.getSkssqz());
			kjqj = DateUtils.getMonthOfDate(vo.getSkssqz());
		} else {
			Date lastMonth = DateUtils.addMonth(new Date(),-1);
			kjnd = DateUtils.getYearOfDate(lastMonth);
			kjqj = DateUtils.getMonthOfDate(lastMonth);
		}
		// Unlike startLbjcTask, no area code is sent, and only the top-level code decides success.
		RepData rep = YzfApi.startJkjgxx(qyId, kjnd, kjqj);
		ApiResult result = new ApiResult();
		// 校验检查结果
		if (!rep.getCode().equals("0")) {
			StringBuilder failedLog = new StringBuilder();
			String repMessage = rep.getMessage();
			if (repMessage != null && !rep.getCode().equals("0")) {
				failedLog.append(rep.getMessage());
			}
			// failedLog is empty when the response carried no message.
			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
			logger.info("申报检查-发起缴款结果信息任务发起失败");
			result.setSuccess(false);
			result.setMessage(failedLog.toString());
		} else{
			logger.info("申报检查-发起缴款结果信息任务发起成功");
			result.setSuccess(true);
		}
		return result;
	}

    
}
