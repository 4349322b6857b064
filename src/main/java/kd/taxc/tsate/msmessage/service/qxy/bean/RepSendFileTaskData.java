package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 文件下载（完税证明、申报表PDF）任务发起响应，data 中含任务id
 */
public class RepSendFileTaskData extends RepTaskData {
}
