/*
 * Typed result whose ZwySbqcTaskApiDataInfo payload sits beside the common fields inherited from
 * ZwyApiResult.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

public class ZwySbqcTaskApiData extends ZwyApiResult {
    private ZwySbqcTaskApiDataInfo data;

    public ZwySbqcTaskApiDataInfo getData() {
        return data;
    }

    public void setData(ZwySbqcTaskApiDataInfo data) {
        this.data = data;
    }
}
