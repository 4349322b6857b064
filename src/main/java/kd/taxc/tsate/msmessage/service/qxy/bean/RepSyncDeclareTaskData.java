/*
 * Finds the remote declaration state of one form type and tax period inside a task result.
 * findTask picks the task object out of the data node, and getState then scans that task's detail
 * list for an entry whose form code and period dates match. Every failed lookup returns the
 * STATE_NOT_FOUND sentinel instead of null, so callers compare against that single value.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;

/**
 * 申报信息（税局申报状态）任务结果。任务的 detail 为申报表列表，
 * 每项含 yzpzzlDm、fromDate、toDate（yyyy-MM-dd）与 state（1 已申报，0 编辑中，10 导入中）
 */
public class RepSyncDeclareTaskData extends RepTaskData {

    /**
     * A sentinel returned in place of null; it can never match a real state code.
     */
    public static final String STATE_NOT_FOUND = "statenotfound";

    /**
     * 取与申报表种类、所属期匹配的申报状态，找不到返回 statenotfound
     */
    public String getState(String taskId, QxyPzlDmEnum pzzlDm, Date skssqq, Date skssqz) {
        // Missing arguments give the sentinel before any data is read.
        if (pzzlDm == null || skssqq == null || skssqz == null) {
            return STATE_NOT_FOUND;
        }
        JSONObject task = findTask(taskId);
        if (task == null) {
            return STATE_NOT_FOUND;
        }
        JSONArray details = task.getJSONArray("detail");
        if (details == null) {
            return STATE_NOT_FOUND;
        }
        // Both dates go through the same formatter so that they can be compared as strings with
        // the dates in the detail entries.
        String qq = DateUtils.format(skssqq);
        String qz = DateUtils.format(skssqz);
        for (int i = 0; i < details.size(); i++) {
            JSONObject item = details.getJSONObject(i);
            if (item == null) {
                continue;
            }
            // The first entry that matches wins; later duplicates for the same form and period are
            // ignored.
            if (pzzlDm.getQxyCode().equals(item.getString("yzpzzlDm"))
                    && samePeriodDate(qq, item.getString("fromDate"))
                    && samePeriodDate(qz, item.getString("toDate"))) {
                String state = item.getString("state");
                // A matching entry without a state also gives the sentinel.
                return state == null ? STATE_NOT_FOUND : state;
            }
        }
        return STATE_NOT_FOUND;
    }

    private static boolean samePeriodDate(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        // A prefix match, so a detail date that carries extra text after the formatted date still
        // matches; if either side is null, it never matches.
        return actual.startsWith(expected);
    }

    /**
     * data 为单个任务对象或任务数组，按 taskId 查找；taskId 为空时取第一个
     */
    private JSONObject findTask(String taskId) {
        Object data = this.getOriginData();
        // A single task object is returned without its taskId being checked.
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof JSONArray) {
            JSONArray tasks = (JSONArray) data;
            for (int i = 0; i < tasks.size(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                // A null taskId takes the first non-null task in the array; otherwise the task
                // must carry that exact taskId.
                if (task != null && (taskId == null || taskId.equals(task.getString("taskId")))) {
                    return task;
                }
            }
        }
        return null;
    }
}
