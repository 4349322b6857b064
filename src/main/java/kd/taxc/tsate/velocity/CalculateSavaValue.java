/*
 * Implements a Velocity line directive named calValue that applies one +, -, * or / step to a
 * context number and either writes the result or stores it in a template variable. With two
 * arguments, the second is a quoted literal holding both operator and constant, as in #calValue($a
 * "+5"). With three or four arguments, the second is the operator literal and the third is an
 * evaluated operand, as in #calValue($a "*" $b). Four arguments send the result into the reference
 * given last instead of the output. Null operands produce nothing, unparsable numbers are logged
 * and return false, and bad argument counts or operators throw KDBizException.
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
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

public class CalculateSavaValue extends Directive {
    Log logger = LogFactory.getLog(CalculateSavaValue.class);
    private static final String SYMBOL = "+-*/";

    /**
     * 返回指令的名称
     *
     * @return name
     */
    @Override
    public String getName() {
        return "calValue";
    }

    /**
     * 返回指令的类型
     *
     * @return type
     */
    @Override
    public int getType() {
        return 2;
    }


    /**
     * volecity调用入口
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
        // The sizes select the form: 2 is a literal operator plus constant, 3 is an operator plus
        // evaluated operand written out, and 4 is the same stored into a variable.
        if (size != 2 && size != 3 && size != 4) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数数量有误，实际数量", "CalculateSavaValue_0", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        //获取主数
        Object value = node.jjtGetChild(0).value(internalContextAdapter);
        // A null first value leaves both the output and any target variable untouched and reports
        // success.
        if (value == null) {
            return true;
        }
        BigDecimal num1;
        try {
            num1 = new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            // Parse failures are logged at info level with their stack trace and are not raised.
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
        String symbol;
        String numbers;
        String calStr = node.jjtGetChild(1).literal();
        // In the two-argument form the unquoted literal is split after its first character, so
        // "-2.5" gives symbol "-" and operand "2.5".
        if (size == 2) {
            calStr = removeQuotationMark(calStr);
            //获取运算符
            symbol = calStr.substring(0, 1);
            numbers = calStr.substring(1);
        } else {
            // Here the whole unquoted literal is the symbol, so the template must write the
            // operator alone between the quotes, as in "*".
            symbol = removeQuotationMark(calStr);
            Object secondNumber = node.jjtGetChild(2).value(internalContextAdapter);
            // A null second operand also ends the render with no output and no assignment, and
            // this happens before the operator is validated.
            if (secondNumber == null) {
                return true;
            }
            numbers = secondNumber.toString();
        }
        if (!checkSymbol(symbol)) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/", "CalculateSavaValue_1", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        BigDecimal num2;
        try {
            num2 = new BigDecimal(numbers);
        } catch (NumberFormatException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
        // divide rounds a non-terminating quotient to 34 significant digits, and a zero divisor
        // throws ArithmeticException.
        BigDecimal bigDecimal = cal(num1, symbol, num2);
        //写入到$A或者$B中
        if (size <= 3) {
            writer.write(bigDecimal.toPlainString());
        } else {
            // The target is the last child, index 3 in the four-argument form; if it is not a
            // reference, the result is neither written nor stored.
            Node ref = node.jjtGetChild(size - 1);
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (StringUtils.isNotEmpty(bigDecimal.toPlainString())) {
                    //此方式保证最大位数不会出现科学计数法
                    refNode.setValue(internalContextAdapter, bigDecimal.toPlainString());
                } else {
                    refNode.setValue(internalContextAdapter, "");
                }

            }
        }
        return true;
    }


    /**
     * 去引号
     *
     * @return String
     */
    private String removeQuotationMark(String str) {
        // One leading and one trailing quote of either kind are removed, each checked on its own.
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
        // A symbol outside the four operators returns n1 unchanged.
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
        // An empty symbol is rejected first, because indexOf("") returns 0 and would pass.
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
        // text; callers append the specific error and the argument count.
        detailLog.append(ResManager.loadKDString("文件 ", "CalculateSavaValue_2", "taxc-tsate-mservice", new Object[0]))
                .append(node.getTemplateName())
                .append(ResManager.loadKDString(" 行号", "CalculateSavaValue_3", "taxc-tsate-mservice", new Object[0]))
                .append(node.getLine())
                .append(ResManager.loadKDString(" 列号", "CalculateSavaValue_4", "taxc-tsate-mservice", new Object[0]))
                .append(node.getColumn())
                .append(ResManager.loadKDString(" 字符串", "CalculateSavaValue_5", "taxc-tsate-mservice", new Object[0]))
                .append(node.literal())
                .append("\n");
        return detailLog;
    }

}
