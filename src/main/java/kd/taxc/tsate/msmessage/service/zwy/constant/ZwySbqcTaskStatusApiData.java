/*
 * Typed result that pairs the common ZwyApiResult fields with a ZwySbqcTaskStatusApiDataInfo
 * payload and adds no parsing of its own.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

public class ZwySbqcTaskStatusApiData extends ZwyApiResult {
    private ZwySbqcTaskStatusApiDataInfo data;

    public ZwySbqcTaskStatusApiDataInfo getData() {
        return data;
    }

    public void setData(ZwySbqcTaskStatusApiDataInfo data) {
        this.data = data;
    }
}
