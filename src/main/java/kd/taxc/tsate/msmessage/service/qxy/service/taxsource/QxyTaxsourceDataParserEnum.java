/*
 * Links each of four tax categories to the parser class that reads its reply. getParserInstance
 * builds a new parser on each call through the no-argument constructor, and any reflection failure
 * becomes a KDBizException carrying the cause's message. valueOfTaxcategory finds the mapping by
 * identity comparison and returns null for any category without a constant here.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;

public enum QxyTaxsourceDataParserEnum {
	
	FCS(TaxCategoryEnum.FCS,QxyFcsTaxsourceDataParser.class), 
	TDS(TaxCategoryEnum.CZTDSYS,QxyTdsTaxsourceDataParser.class),
	CCS(TaxCategoryEnum.CCS,QxyCcsTaxsourceDataParser.class),
	HBS(TaxCategoryEnum.HBS,QxyHbsTaxsourceDataParser.class);
	
	private TaxCategoryEnum taxCategoryEnum;
	
	private Class<? extends AbstractQxyTaxsourceDataParser> taxsourceDataParserClass;
	
	private QxyTaxsourceDataParserEnum(TaxCategoryEnum taxCategoryEnum, Class<? extends AbstractQxyTaxsourceDataParser> taxsourceDataParserClass) {
		this.taxCategoryEnum = taxCategoryEnum;
		this.taxsourceDataParserClass = taxsourceDataParserClass;
	}

	public TaxCategoryEnum getTaxCategoryEnum() {
		return taxCategoryEnum;
	}

	public Class<? extends AbstractQxyTaxsourceDataParser> getTaxsourceDataParserClass() {
		return taxsourceDataParserClass;
	}
	
	public AbstractQxyTaxsourceDataParser getParserInstance() {
		try {
			// Class.newInstance needs an accessible no-argument constructor on each listed parser
			// class.
			return taxsourceDataParserClass.newInstance();
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	public static QxyTaxsourceDataParserEnum valueOfTaxcategory(TaxCategoryEnum taxCategoryEnum) {
		for (QxyTaxsourceDataParserEnum taxsourceDataParserEnum : values()) {
			if (taxsourceDataParserEnum.getTaxCategoryEnum() == taxCategoryEnum) {
				return taxsourceDataParserEnum; 
			}
		}
		
		return null;
	}

}
