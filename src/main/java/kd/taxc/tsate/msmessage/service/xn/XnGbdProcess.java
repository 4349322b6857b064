package kd.taxc.tsate.msmessage.service.xn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.helper.tsate.BgdHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.process.bgdprocess.AbstractBgdProcessService;
import kd.taxc.tsate.business.process.context.BgdDownloadTaskContext;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.service.xn.api.XnApi;
import kd.taxc.tsate.msmessage.service.xn.bean.BgdCkDetailRep;
import kd.taxc.tsate.msmessage.service.xn.bean.BgdCkListRep;
import kd.taxc.tsate.msmessage.service.xn.bean.XnAuthInfo;
import kd.taxc.tsate.msmessage.service.xn.helper.XnHelper;

public class XnGbdProcess extends AbstractBgdProcessService {

	@Override
	public void channelDownload(BgdDownloadTaskContext ctx) {
		// Read once per run, so every list and detail call in this run uses the same mock setting.
		boolean mock = TsateCommonConfig.getInstance().tsateMockEnable();
		//获取授权信息
		XnAuthInfo auth = XnHelper.getAuthInfo(ctx.getOrgId());
		if (auth == null) {
			ctx.setTaskFail(true);
			ctx.setTaskMsg("No Auth Info!");
			return;
		}
		// Each requested number is listed as its own filter. With none, the list is filtered by
		// date range and status alone.
		List<String> bgdNoParams = (ctx.getBgdNos() != null && ctx.getBgdNos().size() > 0) ? ctx.getBgdNos() : Collections.singletonList(null);
		for (String bgdNoParam : bgdNoParams) {
			// Pages are 1-based: the counter is incremented before the first request is sent.
			int page = 0;
			while (true) {
				page++;
				//获取报关单列表
				BgdCkListRep listRep = XnApi.queryBgdCkList(auth, ctx.getDateType(), ctx.getSsqq(), ctx.getSsqz(), ctx.getJgzt(), bgdNoParam, page, mock);
				// Only code "1000" counts as success. Any other code ends the task as failed, even
				// after earlier pages were already saved.
				if (!"1000".equals(listRep.getCode())) {
					ctx.setTaskFail(true);
					ctx.setTaskMsg(listRep.getMsg());
					return;
				}
				// A list body that is not a JSON object also parses to an empty list and ends this
				// number's pages; the task ends with SUCCESS after the last number.
				if (listRep.getBgdCkListData().size()==0) {//循环终止条件：按照页按页返回报关单的数组为空。
					break;
				}
				List<String> bgdNos = listRep.getBgdCkListData().stream().map(o -> o.getCusCiqNo()).collect(Collectors.toList());
				for (String bgdNo : bgdNos) {
					//loop.获取报关单详情
					BgdCkDetailRep detailRep = XnApi.queryBgdCk(auth, bgdNo, mock);
					if (!"1000".equals(detailRep.getCode())) {
						ctx.setTaskFail(true);
						ctx.setTaskMsg(detailRep.getMsg());
						return;
					}
					JSONObject singlData = detailRep.getJsonDetail();
					// Each detail is saved on its own, wrapped as a one-element JSON array.
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(singlData);
					//保存报关单到数据库
					BgdHelper.saveBgd(ctx.getOrgId(), BgdHelper.getBgdMode(), jsonArray.toJSONString());
				}
				if (mock) {
					break;
				}
			}
		}
		ctx.setExecuteStatusByAction(ExecuteStatusEnum.SUCCESS);
	}

	@Override
	public void channelRefresh(BgdDownloadTaskContext ctx) {

	}
}
