/*
 * Pairs each identity-document type code used internally ("1" to "11") with the document name the
 * external service expects. valueOfKdCode scans in declaration order for an exact code match and
 * returns null when none exists.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

public enum QxyZjlxMapEnum {
	SFZ("1", "居民身份证"),
	
	FZ("2", "中国护照"),
	
	GATXZ("3", "港澳居民来往内地通行证"),
	
	TWTXZ("4", "台湾居民来往大陆通行证"),
	
	GAJZZ("5", "中华人民共和国港澳居民居住证"),
	
	TWJZZ("6", "中华人民共和国台湾居民居住证"),
	
	WGHZ("7", "外国护照"),
	
	WGJLZ("8", "外国护照"),
	
	WGGZA_A("9", "外国人工作许可证（A类）"),
	
	WGGZA_B("10", "外国人工作许可证（B类）"),
	
	WGGZA_C("11", "外国人工作许可证（C类）"),
	
	;
	private String kdCode;
	
	private String qxyCode;
	
	private QxyZjlxMapEnum(String kdCode,String qxyCode) {
		this.kdCode=kdCode;
		this.qxyCode=qxyCode;
	}

	public String getKdCode() {
		return kdCode;
	}
	public String getQxyCode() {
		return qxyCode;
	}
	
	public static QxyZjlxMapEnum valueOfKdCode(String kdCode) {
		// Comparison is exact string equality, so a null or unknown code, or a padded one such as
		// " 1", returns null.
		Optional<QxyZjlxMapEnum> op = Arrays.stream(QxyZjlxMapEnum.values()).filter(item -> item.getKdCode().equals(kdCode)).findFirst();
		return op.isPresent()?op.get():null;
	}
}
