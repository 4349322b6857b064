/*
 * Implements a Velocity line directive named cal that takes a number from the template context,
 * applies one +, -, * or / step with a constant written in the template, and writes the result as
 * plain decimal text. render checks the argument count, evaluates the first argument, strips
 * quotes from the second argument's literal and splits it into operator and operand. It then
 * validates the operator with checkSymbol and computes with cal. A null first value renders
 * nothing, an unparsable number returns false with no output, and a wrong argument count or bad
 * operator logs a location prefix from getDetailLog and throws KDBizException.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

public class Calculate extends Directive {

    Log logger = LogFactory.getLog(Calculate.class);
    /**
     * checkSymbol accepts a symbol only when it occurs inside this string.
     */
    private static final String SYMBOL = "+-*/";

    /**
     * 返回指令的名称
     *
     * @return name
     */
    @Override
    public String getName() {
        return "cal";
    }

    /**
     * 返回指令的类型
     *
     * @return type
     */
    @Override
    public int getType() {
        // 2 is Velocity's LINE directive type, so cal takes only arguments and has no #end body.
        return 2;
    }


    /**
     * 调用入口
     *
     * @param internalContextAdapter 上下文适配器
     * @param writer                 指令流程解析后的输出
     * @param node                   节点,可渲染指令的名称、类型和内容
     * @return boolean
     * @throws IOException IOException
     * @throws ResourceNotFoundException ResourceNotFoundException
     * @throws ParseErrorException       ParseErrorException
     * @throws MethodInvocationException MethodInvocationException
     */
    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        int size = node.jjtGetNumChildren();
        // Exactly two arguments are required, as in #cal($amount "+100"); any other count fails
        // the whole render rather than returning false.
        if (size != 2) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString("velocity错误：cal指令参数数量为2，实际数量为", "Calculate_0", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        //获取主数
        Object value = node.jjtGetChild(0).value(internalContextAdapter);
        // A null first value renders nothing and still reports success.
        if (value == null) {
            return true;
        }
        BigDecimal num1;
        try {
            // value.toString() must be a plain decimal such as "12.50"; text such as "abc" makes
            // render return false and write nothing.
            num1 = new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return false;
        }
        // The second argument is read as raw template text via literal() rather than evaluated, so
        // operator and operand are fixed in the template.
        String calStr = node.jjtGetChild(1).literal();
        //去引号
        calStr = removeQuotationMark(calStr);
        //获取运算符
        String symbol = calStr.substring(0, 1);
        if (!checkSymbol(symbol)) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString("velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/。", "Calculate_1", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        // Everything after the first character is the operand, so "+-3" adds -3.
        String numbers = calStr.substring(1);
        BigDecimal num2;
        try {
            num2 = new BigDecimal(numbers);
        } catch (NumberFormatException e) {
            return false;
        }
        // divide rounds a non-terminating quotient to 34 significant digits, and a zero divisor
        // throws ArithmeticException.
        BigDecimal bigDecimal = cal(num1, symbol, num2);
        //输出计算结果
        writer.write(bigDecimal.toPlainString());
        return true;
    }


    /**
     * 去引号
     *
     * @return String
     */
    private String removeQuotationMark(String str) {
        // One leading and one trailing quote are removed independently, so the two ends need not
        // use the same quote kind.
        if (str.startsWith("\"") || str.startsWith("\'")) {
            str = str.substring(1, str.length());
        }
        if (str.endsWith("\"") || str.endsWith("\'")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 运算
     *
     * @param n1     第1个数
     * @param symbol 运算符号
     * @param n2     第2个数
     * @return BigDecimal
     */
    private BigDecimal cal(BigDecimal n1, String symbol, BigDecimal n2) {
        // Any symbol other than the four operators falls through and returns n1 unchanged.
        if ("*".equals(symbol)) {
            return n1.multiply(n2);
        } else if ("/".equals(symbol)) {
            return n1.divide(n2, MathContext.DECIMAL128);
        } else if ("+".equals(symbol)) {
            return n1.add(n2);
        } else if ("-".equals(symbol)) {
            return n1.subtract(n2);
        } else {
            return n1;
        }
    }

    /**
     * Description：校验计算符号
     */
    private boolean checkSymbol(String symbol) {
        // Empty input is rejected first, because indexOf of an empty string returns 0 and would
        // pass.
        if (StringUtils.isEmpty(symbol)) {
            return false;
        }
        if (SYMBOL.indexOf(symbol) == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Description：获取模板当前使用指令的相关信息
     */
    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        // Builds a localized prefix with template name, line, column and the directive's literal
        // text; callers append the specific error message to it.
        detailLog.append(ResManager.loadKDString("文件 ", "Calculate_2", "taxc-tsate-mservice", new Object[0])).append(node.getTemplateName()).append(ResManager.loadKDString(" 行号", "Calculate_3", "taxc-tsate-mservice", new Object[0])).append(node.getLine()).append(ResManager.loadKDString(" 列号", "Calculate_4", "taxc-tsate-mservice", new Object[0])).append(node.getColumn()).append(ResManager.loadKDString(" 字符串", "Calculate_7", "taxc-tsate-mservice", new Object[0])).append(node.literal()).append("\n");
        return detailLog;
    }

}
