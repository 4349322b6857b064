/*
 * Provides a hook for parsers that produce extra records.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IQxyExtDataParser {

    List<DynamicObject> extParse();
}
