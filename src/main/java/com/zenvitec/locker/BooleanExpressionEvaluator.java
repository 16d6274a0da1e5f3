/*
 * Evaluates boolean expressions built from operands, - (not), & (and), | (or) and parentheses,
 * using the javaluator engine with the strings "true" and "false" as values. The engine turns each
 * literal into a value through toValue, which asks the subclass's evaluateOperand. Operator
 * results come back through applyOperator, which calls evaluateOperand again on each operand
 * string. evaluateBoolean is the entry point and maps any failure to false.
 */
package com.zenvitec.locker;

import com.fathzer.soft.javaluator.AbstractEvaluator;
import com.fathzer.soft.javaluator.BracketPair;
import com.fathzer.soft.javaluator.Operator;
import com.fathzer.soft.javaluator.Parameters;

import java.util.Iterator;
import java.util.List;

abstract class BooleanExpressionEvaluator extends AbstractEvaluator<String> {
    /**
     * Precedence runs not 3, and 2, or 1, so a|b&-c groups as a|(b&(-c)).
     */
    final static Operator notOperator = new Operator("-", 1, Operator.Associativity.RIGHT, 3);
    final static Operator andOperator = new Operator("&", 2, Operator.Associativity.LEFT, 2);
    final static Operator orOperator = new Operator("|", 2, Operator.Associativity.LEFT, 1);

    private final static Parameters parameters;
    static {
        // Create the evaluator's parameters
        parameters = new Parameters();
        
        // Add the supported operators
        parameters.add(andOperator);
        parameters.add(orOperator);
        parameters.add(notOperator);
        
        // Add the supported bracket operators
        parameters.addExpressionBracket(BracketPair.PARENTHESES);
    }

    public BooleanExpressionEvaluator() {
        super(parameters);
    }

    protected String evaluateToValueString(String expression, Object evaluationContext) {
        return evaluateOperand(expression).toString();
    }

    @Override
    protected String evaluate(Operator operator, Iterator<String> operands, Object evaluationContext) {
        return applyOperator(operator, operands, evaluationContext);
    }

    @Override
    protected String toValue(String literal, Object evaluationContext) {
        return evaluateToValueString(literal, evaluationContext);
    }

    protected String applyOperator(Operator operator, Iterator<String> operands, Object evaluationContext) {
        Boolean result;
        
        if (operator == orOperator) {
            // lazy evaluating
            boolean a = evaluateOperand(operands.next());
            // Operands here are already value strings; the right one is only read and evaluated
            // when the left is false.
            if (a) result = true;
            else {
                result = (a || evaluateOperand(operands.next()));
            }
        } else if (operator == andOperator) {
            // lazy evaluating
            boolean a = evaluateOperand(operands.next());
            if (!a) result = false;
            else {
                result = (a && evaluateOperand(operands.next()));
            }
        } else if (operator == notOperator) {
            boolean a = evaluateOperand(operands.next());
            result = !a;
        } else {
            throw new IllegalArgumentException();
        }
        String resultStr = result.toString();

        // A non-null context must be a List<String>; each operator's result is appended in
        // evaluation order.
        if (evaluationContext != null) {
            @SuppressWarnings("unchecked")
            List<String> details = (List<String>) evaluationContext;
            if (details != null) details.add(resultStr);
        }

        return resultStr;
    }

    public boolean evaluateBoolean(String expression) {
        Boolean result = false;
        try {
            // Boolean.valueOf yields true only for "true", ignoring case. A parse error, an
            // exception from evaluateOperand or a null operand result (unboxed or passed to
            // toString) all end as false.
            result = Boolean.valueOf(super.evaluate(expression));
        } catch (Exception e) {}
        return result;
    }

    /**
     *
     * 주어진 expression이 true인지 false인지 확인합니다.
     *
     * @param expression
     */
    abstract protected Boolean evaluateOperand(String expression);
}
