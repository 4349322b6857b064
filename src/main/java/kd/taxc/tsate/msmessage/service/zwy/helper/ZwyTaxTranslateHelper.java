/*
 * Maps a declare type code and a tax period to a tax type code string. An unknown declare type
 * gives null. Several declare types return fixed codes, and two of them do so only for yearly
 * periods. Every other type is looked up in the KdMessageSendConstant tax type map, and when the
 * mapped value lists several codes, only the part before the first comma is kept.
 */
package kd.taxc.tsate.msmessage.service.zwy.helper;

import java.util.Date;

import kd.taxc.tsate.common.constant.kd.KdMessageSendConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

public class ZwyTaxTranslateHelper {
    public static String getZwyTaxTypeByDeclareType(String declareType, Date skssqq, Date skssqz) {
        DeclareTypeEnum declareTypeEnum = DeclareTypeEnum.valueOfCode(declareType);
        if(declareTypeEnum == null){
            return null;
        }
        // The period kind derived from the start and end dates decides both the yearly
        // FR0001/FR0002 codes and which stamp duty key is used.
        TaxPeriodType taxPeriodType = DateUtils.getTaxLimit3(skssqq,skssqz);
        // FR0001 or FR0002 with a non-yearly period falls through to the map lookup under its own
        // code.
        if(DeclareTypeEnum.FR0001==declareTypeEnum && TaxPeriodType.YEAR == taxPeriodType){
            return "398010201";
        }
        if(DeclareTypeEnum.FR0002==declareTypeEnum && TaxPeriodType.YEAR == taxPeriodType){
            return "398010202";
        }
        if(DeclareTypeEnum.YHS==declareTypeEnum){
            // 按次申报与其他期限的印花税使用不同的映射键
            if(TaxPeriodType.SINGLE==taxPeriodType){
                declareType="yhscb";
            }else{
                declareType="yhsyb";
            }
        }else if(DeclareTypeEnum.QTSF_FSSTYSBB==declareTypeEnum){
            return "30433";
        }else if(DeclareTypeEnum.QTSF_TYSBB==declareTypeEnum){
            return "10399";
        }else if(DeclareTypeEnum.TOTF_CJRJYBZJ==declareTypeEnum){
            return "30218";
        }else if(DeclareTypeEnum.WHSYJSF==declareTypeEnum){
            return "30217";
        }
        String type = (String) KdMessageSendConstant.getTaxTypeMap().get(declareType);
        // A mapped value of the form X,Y returns X; a value without a comma is returned as it is.
        if(type.contains(",")) {
            String[] array = type.split(",");
            return array[0];
        } else {
            return type;
        }
    }
}
