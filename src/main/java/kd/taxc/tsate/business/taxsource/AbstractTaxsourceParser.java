/*
 * Abstract base that concrete tax-source parsers extend; it re-declares the two message getters as
 * abstract and provides a protected bwTag field.
 */
package kd.taxc.tsate.business.taxsource;

/**
 * Base of the tax source parsers; keeps the rendered message once built.
 */
public abstract class AbstractTaxsourceParser implements ITaxsourceParser {

    protected String bwTag;

    public AbstractTaxsourceParser() {
    }

    @Override
    public abstract String getBwTag();

    @Override
    public abstract String getOriginBwTag();
}
