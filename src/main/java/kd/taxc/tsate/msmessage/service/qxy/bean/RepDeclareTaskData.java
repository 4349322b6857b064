/*
 * Post-processes a declaration task reply after the parent has parsed it. afterParse builds the
 * user message, collects screenshot URLs per task and records dialog data per task, all keyed by
 * taskId from the data field, which may be one task object or an array of them.
 * parseDetailCodeStatus maps the first detail code of a task to a business status. Callers then
 * read screenshots with getScreenUrl and dialog data from the two map getters.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

import org.apache.commons.collections4.CollectionUtils;

public class RepDeclareTaskData extends RepTaskData {

    private static final Log log = LogFactory.getLog(RepDeclareTaskData.class);


    /**
     * 申报进度截图地址，主要是获取申报结果使用
     */
    private Map<String, List<String>> taskScreenUrl = new HashMap<>(8);

    /**
     * Maps taskId to a wrapper object holding the task's taxDialogDto under that same key; tasks
     * without one get no entry.
     */
    private Map<String, JSONObject> dialogInfos = new HashMap<>(8);

    /**
     * Maps taskId to the last detail entry whose tcData holds ckywqksm.
     */
    private Map<String, JSONObject> ckywDialogInfos = new HashMap<>(8);

    /**
     * Order matters: parseErroSpecial runs after parseErroDetail so its fixed message replaces the
     * built one. parseCkywDialogDetail runs after parseImageDetail so its screenshots are appended
     * to the lists parseImageDetail stored, rather than being replaced by them.
     */
    @Override
    public void afterParse() {
        super.afterParse();
        parseErroDetail();
        parseImageDetail();
        parseErroSpecial();
        parseDialogDetail();
        parseCkywDialogDetail();
    }

    /**
     * The message is repData's message followed by the task result message, with nulls taken as
     * empty: for example "A" and "B" give "AB". On failure, when the data object has a
     * checkMessage array, its elements are joined and prefixed, so ["x","y"] yields "AB:xy".
     */
    private void parseErroDetail() {
        // repData must already be set by the parent parse, since getString is called on it.
        String msg = this.repData.getString("message");
        if (msg == null) {
            msg = "";
        }
        StringBuilder finalMsg = new StringBuilder(msg);
        String resultMsg = getTaskResultMessage();
        if (resultMsg == null) {
            resultMsg = "";
        }
        finalMsg.append(resultMsg);
        setMessage(finalMsg.toString());
        if (!this.getSuccess() && this.getOriginData() instanceof JSONObject) {
            JSONObject json = (JSONObject) this.getOriginData();
            Object checkMessage = json.get("checkMessage");
            if (checkMessage instanceof JSONArray) {
                JSONArray erros = (JSONArray) checkMessage;
                StringBuilder sb = new StringBuilder();
                for (Object erro : erros) {
                    sb.append(erro.toString());
                }
                sb.insert(0, ":");
                sb.insert(0, getMessage());
                this.setMessage(sb.toString());
            }
        }
    }

    /**
     * Data that is neither an object nor an array, including null, yields an empty array, and
     * nothing is recorded.
     */
    private void parseImageDetail() {
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject) {
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray) {
            array = (JSONArray) this.getOriginData();
        }

        // A task without a detail array gets no entry, and one with details but no non-empty
        // screenshot gets an empty list and a log line. A repeated taskId replaces the earlier
        // list.
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            List<String> imgList = new ArrayList<>(8);
            JSONArray detailArray = task.getJSONArray("detail");
            if (detailArray == null) {
                continue;
            }
            for (int z = 0; z < detailArray.size(); z++) {
                JSONObject detail = detailArray.getJSONObject(z);
                String url = detail.getString("screenshot");
                if (StringUtil.isNotEmpty(url)) {
                    imgList.add(url);
                }
            }
            this.taskScreenUrl.put(taskId, imgList);
            if (CollectionUtils.isEmpty(imgList)) {
                log.info("图片节点数据不存在,原数据为{}", getOriginData());
            }
        }

    }


    private void parseDialogDetail() {
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject) {
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray) {
            array = (JSONArray) this.getOriginData();
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            JSONObject dialog = task.getJSONObject("taxDialogDto");
            JSONObject dto = new JSONObject();
            dto.put("taxDialogDto",dialog);

            if (dialog != null) {
                dialogInfos.put(taskId, dto);
            }
        }
    }

    /**
     * For each detail whose tcData holds ckywqksm, the detail is stored for its task, with the
     * last such detail winning. Its screenshot is added to the task's list if it is non-empty and
     * not already there.
     */
    private void parseCkywDialogDetail() {
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject) {
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray) {
            array = (JSONArray) this.getOriginData();
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            JSONArray detailList = task.getJSONArray("detail");
            if (detailList == null) {
                log.info("detail节点数据不存在,原数据为{}", task.toJSONString());
            } else {
                for (Object detail : detailList) {
                    // Round-tripping through a JSON string turns each element into a separate
                    // JSONObject, so the stored detail is a copy rather than the reply's own
                    // object.
                    JSONObject detailJson = JSONObject.parseObject(JSONObject.toJSONString(detail));
                    if (!detailJson.containsKey("tcData")) {
                        continue;
                    }
                    JSONObject tcData = detailJson.getJSONObject("tcData");
                    if (!tcData.containsKey("ckywqksm")) continue;
                    this.ckywDialogInfos.put(taskId, detailJson);
                    if (detailJson.containsKey("screenshot")) {
                        String screenshot = detailJson.getString("screenshot");
                        // A new list from getOrDefault is not yet in the map, hence the put below.
                        List<String> imgs = this.taskScreenUrl.getOrDefault(taskId, new ArrayList<>());
                        if (StringUtil.isNotEmpty(screenshot) && !imgs.contains(screenshot)) {
                            imgs.add(screenshot);
                            this.taskScreenUrl.put(taskId, imgs);
                        }
                    }
                }
            }
        }
    }


    /**
     * Only the first detail of each task is checked; the first task whose first detail code is
     * "2002" sets the fixed message and ends the scan.
     */
    private void parseErroSpecial() {
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject) {
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray) {
            array = (JSONArray) this.getOriginData();
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            JSONArray details = task.getJSONArray("detail");
            if (details == null || details.size() <= 0) {
                continue;
            }
            JSONObject detail = details.getJSONObject(0);
            if (detail == null) {
                continue;
            }

            String code = detail.getString("code");
            if ("2002".equals(code)) {
                setMessage(ResManager.loadKDString("已在其他渠道完成业务操作，人工核实后请手工标记任务状态", "RepDeclareTaskData_2", "taxc-tsate-mservice"));
                return;
            }

        }

    }

    /**
     * Overrides the parent's status hook. A missing or empty detail array, or a missing code,
     * gives FAILD with an error message; "2000" gives SUCCESS, and any other code gives FAILD.
     */
    @Override
    protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task) {
        QxyBusinessStatusEnum status = null;
        JSONArray details = task.getJSONArray("detail");
        String code = null;
        if (details != null && details.size() > 0) {
            JSONObject detail = details.getJSONObject(0);
            if (detail != null) {
                code = detail.getString("code");
            }
        }
        if (code == null) {
            setMessage(ResManager.loadKDString("异常！企享云申报任务状态未返回code", "RepDeclareTaskData_3", "taxc-tsate-mservice"));
            status = QxyBusinessStatusEnum.FAILD;
        } else if ("2000".equals(code)) {
            status = QxyBusinessStatusEnum.SUCCESS;
        } else {
            status = QxyBusinessStatusEnum.FAILD;
        }
        return status;
    }

    /**
     * Returns an immutable empty list for an unknown taskId; otherwise it returns the stored list
     * itself, so changes by the caller show up here.
     */
    public List<String> getScreenUrl(String taskId) {
        List<String> list = this.taskScreenUrl.get(taskId);
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    public void setScreenUrl(String taskId, List<String> urls) {
        this.taskScreenUrl.put(taskId, urls);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, JSONObject> getDialogInfos() {
        return dialogInfos;
    }

    public Map<String, JSONObject> getCkywDialogInfos() {
        return ckywDialogInfos;
    }

    public void setCkywDialogInfos(Map<String, JSONObject> ckywDialogInfos) {
        this.ckywDialogInfos = ckywDialogInfos;
    }
}
