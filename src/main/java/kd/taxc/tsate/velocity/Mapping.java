/*
 * Defines a Velocity line directive named mapping that writes a translated code. render evaluates
 * its two arguments, scans the comma-separated source:target pairs of the second for a source
 * equal to the first, and writes that target, or the value itself when nothing matches.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 代码映射：#mapping($value "源值1:目标值1,源值2:目标值2")，输出 $value 映射后的值；
 * 没有对应的映射时原样输出，$value 为空时不输出。
 */
public class Mapping extends Directive {

    Log logger = LogFactory.getLog(Mapping.class);

    @Override
    public String getName() {
        return "mapping";
    }

    @Override
    public int getType() {
        // 2 is Directive.LINE, so #mapping has no #end body.
        return 2;
    }

    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        int size = node.jjtGetNumChildren();
        // Any other argument count is logged and thrown as KDBizException, which stops the
        // template render.
        if (size != 2) {
            String detailLog = ResManager.loadKDString("velocity错误：mapping指令参数数量为2，实际数量为%s。", "Mapping_0", "taxc-tsate-mservice", size);
            logger.error(detailLog);
            throw new KDBizException(detailLog);
        }
        // Both arguments are evaluated against the context, so either one may be a reference or a
        // literal.
        Object value = node.jjtGetChild(0).value(internalContextAdapter);
        // A null value writes nothing and returns true, so the rest of the template renders
        // normally.
        if (value == null) {
            return true;
        }
        String key = value.toString();
        Object rules = node.jjtGetChild(1).value(internalContextAdapter);
        if (rules != null) {
            // Each pair splits at its first colon, and pairs without one or with an empty source
            // are skipped; the first match wins, and the value itself is not trimmed, so " 01"
            // matches nothing. With $v "01" and rules "01:A, 02:B", "A" is written.
            for (String pair : rules.toString().split(",")) {
                int index = pair.indexOf(':');
                if (index > 0 && pair.substring(0, index).trim().equals(key)) {
                    writer.write(pair.substring(index + 1).trim());
                    return true;
                }
            }
        }
        // No matching pair, or null rules, writes the value unchanged; with $v "03" and the rules
        // above, "03" is written.
        writer.write(key);
        return true;
    }
}
