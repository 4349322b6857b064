/*
 * Defines the contract for turning a qxy response into tax-source parser objects.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import java.util.List;

import kd.taxc.tsate.business.taxsource.ITaxsourceParser;

public interface IQxyTaxsourceDataParser {

    List<ITaxsourceParser> parse();
}
