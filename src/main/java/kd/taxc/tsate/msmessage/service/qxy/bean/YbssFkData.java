/*
 * After the inherited parse, afterParse works only on a response already marked successful. It
 * reads taskStatus from the origin data object. "3" parses the result text into the response data,
 * "2" fails with the message, and "1" fails with the status name as a still-running state. Other
 * codes keep success and copy the message. Data that is not an object, an empty object, or any
 * exception turns the outcome into a failure. isFaild judges the call by erroCode alone, and the
 * tax type and period fields are plain holders.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/***
 *
 * 一般申报反馈结果构造类
 *
 */
public class YbssFkData extends RepData {
    /**
     * "0" and "4" have no switch case, so they reach the default branch and stay successful.
     */
    public final static String STATUS_NOTASK = "0"; //没有这个任务
    public final static String STATUS_RUNNING = "1"; //任务执行中
    public final static String STATUS_FAIL = "2"; //执行失败
    public final static String STATUS_FINISH = "3"; //执行成功
    public final static String STATUS_CANCEL ="4";//撤销

    private final static Log logger = LogFactory.getLog(YbssFkData.class);
    private String taxType;

    private String skssqq;

    private String skssqz;

    private String sbrq;

    private String status;//状态
/*
    taskStatus :
    0：未找到，1：执行中，2：执行失败，3：执行成功
    taskStatusName
    message*/

    @Override
    public void afterParse(){
        // An earlier failure keeps its own message untouched.
        if(!success){
            return;
        }

        try {
            Object data = this.getOriginData();
            if(data instanceof JSONObject) {
                JSONObject task = (JSONObject) data;
                if(task == null  || task.size()<=0){
                    this.setSuccess(false);
                    this.setMessage("erro:rep is empty");
                    logger.error("企享云接口异常，返回空数据，不符合标准");
                    return;
                }


                String status = task.getString("taskStatus");
                this.setStatus(status);
                // Set before the switch so the default branch keeps success true.
                this.setSuccess(true);

                switch (status) {
                    case STATUS_FINISH: {//执行成功
                        String bwArrayStr = task.getString("result");
                        // result holds JSON as text. A parse error goes to the outer catch and
                        // becomes a failure with the exception message.
                        JSONObject bwArray = JSONObject.parseObject(bwArrayStr);
                        this.setRepData(bwArray);
                    }
                    break;

                    case STATUS_FAIL: {//失败报文处理
                        try {
                            this.setSuccess(false);
                            String detailMessage = task.getString("message");
                            this.setMessage(detailMessage);
                        } catch (Exception e) {
                            logger.info("error msg:{}",ExceptionUtils.getExceptionStackTraceMessage(e) );
                            this.setMessage(task.getString("message"));
                        }
                    }
                    break;
                    case STATUS_RUNNING:{   //任务执行中
                        // A running task is reported as not successful, so callers see it as
                        // incomplete, with the status name as the message.
                        this.setSuccess(Boolean.FALSE);
                        this.setMessage((task.getString("taskStatusName")));
                    }
                    break;
                    default:{   //其他状态
                        this.setMessage(task.getString("message"));
                    }
                    break;
                }
            }else {
                this.setSuccess(false);
                this.setMessage("repdata is not valid");
                logger.error("企享云接口异常，返回空数据，不符合标准");
            }
            
        }catch(Exception e) {
        	// Any exception while reading status or parsing results ends as a failure carrying the
        	// exception message.
        	this.setSuccess(false);
            this.setMessage(e.getMessage());
            logger.error(e.getMessage(),e);
		}
    }

    /**
     * 回调地址taskId传递
     */
    public String getTaskId() {
    	// Reads data[0].taskId from the origin object; non-object origin data returns the empty
    	// string.
    	String taskId = "";
    	if(this.getOriginData() instanceof JSONObject) {
    		JSONObject reqData = (JSONObject)this.getOriginData();
    		JSONArray taskArray = reqData.getJSONArray("data");
    		JSONObject firstTask = taskArray.getJSONObject(0);
    		taskId = firstTask.getString("taskId");
    	}
    	return taskId;
    }

    @Override
    public boolean isFaild() {
        // Any erroCode other than "2000", null included, counts as failed, whatever afterParse
        // decided.
        return !"2000".equals(this.erroCode);
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

}
