/*
 * Carries one channel request. Typed fields hold the declaration, period, amounts and identifiers,
 * and the raw params map feeds readers such as getDjxh, getForceCodes, getLong and getDate, which
 * convert values on demand. handler makes a subclass instance by copying every field through
 * copyTo and sharing the same params map, so a change to params through either object is seen by
 * both. When params is null, every reader returns null, or an empty list for force codes.
 */
package kd.taxc.tsate.msmessage.domain;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The request every channel reads: the declaration it is about, the operation, and the raw request
 * parameters ({@link #getParams()}), with typed reads from those parameters.
 */
public class SBMessageBaseVo {
    private Long id;
    private String businessId;
    private String businessType;
    private String type;
    private String nsrsbh;
    private String sbdq;
    private String org;
    private String orgName;
    private String messageId;
    private String operationType;
    private String name;
    private String pzTypeName;
    private String datasource;
    private Boolean query;
    private String screenshotType;
    private String formPkId;
    private Date skssqq;
    private Date skssqz;
    private Date sbrq;
    private Date payDate;
    private BigDecimal ybtse;
    private String declareVersion;
    /**
     * Being a raw List, its element types are not checked, and copyTo shares the same list.
     */
    private List downLoadYears;
    private String mainDataId;
    private String requestId;
    private String qybdid;
    /**
     * May be null; getParam then treats every key as missing.
     */
    private Map<String, Object> params;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /** 申报类别；未单独设置时即请求的申报表类型 type */
    public String getBusinessType() {
        // The fallback to type applies only while businessType is null, so an empty businessType
        // still wins.
        return businessType != null ? businessType : type;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getSbdq() {
        return sbdq;
    }

    public void setSbdq(String sbdq) {
        this.sbdq = sbdq;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPzTypeName() {
        return pzTypeName;
    }

    public void setPzTypeName(String pzTypeName) {
        this.pzTypeName = pzTypeName;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public Boolean getQuery() {
        return query;
    }

    public void setQuery(Boolean query) {
        this.query = query;
    }

    public String getScreenshotType() {
        return screenshotType;
    }

    public void setScreenshotType(String screenshotType) {
        this.screenshotType = screenshotType;
    }

    public String getFormPkId() {
        return formPkId;
    }

    public void setFormPkId(String formPkId) {
        this.formPkId = formPkId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Date getSbrq() {
        return sbrq;
    }

    public void setSbrq(Date sbrq) {
        this.sbrq = sbrq;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public BigDecimal getYbtse() {
        return ybtse;
    }

    public void setYbtse(BigDecimal ybtse) {
        this.ybtse = ybtse;
    }

    public String getDeclareVersion() {
        return declareVersion;
    }

    public void setDeclareVersion(String declareVersion) {
        this.declareVersion = declareVersion;
    }

    public List getDownLoadYears() {
        return downLoadYears;
    }

    public void setDownLoadYears(List downLoadYears) {
        this.downLoadYears = downLoadYears;
    }

    public String getMainDataId() {
        return mainDataId;
    }

    public void setMainDataId(String mainDataId) {
        this.mainDataId = mainDataId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getQybdid() {
        return qybdid;
    }

    public void setQybdid(String qybdid) {
        this.qybdid = qybdid;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** 更正申报等版本类型，取自请求参数 versionType */
    public String getVersionType() {
        return getString("versionType");
    }

    /** 申报表税务机关名称，取自请求参数 sbbTaxOfficeName */
    public String getSbbTaxOfficeName() {
        return getString("sbbTaxOfficeName");
    }

    /** 登记序号，取自请求参数 djxh */
    public String getDjxh() {
        return getString("djxh");
    }

    /** 交易来源，取自请求参数 transrc */
    public String getTransrc() {
        return getString("transrc");
    }

    /** 强制申报编码，取自请求参数 forceCodes（列表或逗号分隔文本） */
    public List<String> getForceCodes() {
        // A collection keeps every non-null element as its String.valueOf text, blanks included.
        // Other text is split on commas, trimmed, and empty parts dropped, so " A, ,B " gives [A,
        // B].
        Object value = getParam("forceCodes");
        List<String> codes = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object code : (Collection<?>) value) {
                if (code != null) {
                    codes.add(String.valueOf(code));
                }
            }
        } else if (value != null && !String.valueOf(value).trim().isEmpty()) {
            for (String code : String.valueOf(value).split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim());
                }
            }
        }
        // Never null: a missing or blank param gives a new empty list.
        return codes;
    }

    private Object getParam(String key) {
        return params == null ? null : params.get(key);
    }

    /**
     * Any non-text value gives its String.valueOf text, so Long 5 gives "5". Only a missing key or
     * a null value gives null.
     */
    public String getString(String key) {
        Object value = getParam(key);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String key) {
        Object value = getParam(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // longValue truncates fractions, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            // A Date gives its epoch milliseconds.
            return ((Date) value).getTime();
        }
        String text = String.valueOf(value).trim();
        // The literal text "null" is treated like a missing value.
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        // Parsing through BigDecimal accepts "12.0" and "1E3" (giving 1000) and drops any
        // fraction. Text that is not a number throws NumberFormatException, and values beyond long
        // range keep only their low 64 bits.
        return new BigDecimal(text).longValue();
    }

    public Date getDate(String key) {
        Object value = getParam(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        // Nine or more digits are read as epoch milliseconds, so an 8-digit text such as yyyyMMdd
        // falls through to the patterns. A digit run too long for a long throws
        // NumberFormatException.
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd", "yyyyMM"};
        for (String pattern : patterns) {
            // All pattern lengths differ (19, 10, 7, 8, 6), so at most one pattern is tried. A
            // 10-character text only tries yyyy-MM-dd.
            if (text.length() != pattern.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        // Text of no accepted length or form throws instead of returning null, so a bad date param
        // surfaces as an exception naming the key.
        throw new IllegalArgumentException("date param " + key + ": " + text);
    }

    /**
     * The same request seen as a subclass (e.g. {@link SbpzMessageVo}): a new instance carrying all
     * fields and sharing the params map.
     */
    public <T extends SBMessageBaseVo> T handler(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            // An object already of the requested class is returned as it is, not copied.
            return clazz.cast(this);
        }
        T target;
        try {
            // The subclass needs a no-argument constructor; a missing or failing one ends as
            // IllegalStateException.
            target = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Only base fields are copied, so fields declared by the subclass keep their defaults.
        copyTo(target);
        return target;
    }

    /**
     * Fields are copied directly, bypassing getBusinessType's fallback, so a copy with a null
     * businessType still falls back to type. A new base field must be added here too, or handler
     * copies will lose it.
     */
    private void copyTo(SBMessageBaseVo t) {
        t.id = this.id;
        t.businessId = this.businessId;
        t.businessType = this.businessType;
        t.type = this.type;
        t.nsrsbh = this.nsrsbh;
        t.sbdq = this.sbdq;
        t.org = this.org;
        t.orgName = this.orgName;
        t.messageId = this.messageId;
        t.operationType = this.operationType;
        t.name = this.name;
        t.pzTypeName = this.pzTypeName;
        t.datasource = this.datasource;
        t.query = this.query;
        t.screenshotType = this.screenshotType;
        t.formPkId = this.formPkId;
        // Date objects are mutable and shared by reference, so changing one through the copy also
        // changes it in the source.
        t.skssqq = this.skssqq;
        t.skssqz = this.skssqz;
        t.sbrq = this.sbrq;
        t.payDate = this.payDate;
        t.ybtse = this.ybtse;
        t.declareVersion = this.declareVersion;
        t.downLoadYears = this.downLoadYears;
        t.mainDataId = this.mainDataId;
        t.requestId = this.requestId;
        t.qybdid = this.qybdid;
        // The params map is shared rather than copied, so changes through either object are seen
        // by both.
        t.params = this.params;
    }
}
