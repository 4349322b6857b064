// Stand-in for the platform's QCP: comparison operators for QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
}
