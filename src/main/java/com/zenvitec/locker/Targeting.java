package com.zenvitec.locker;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * Checks a campaign's app targeting on the device. The expression names app packages joined with
 * the evaluator's operators, e.g. "com.a&-(com.b|com.c)" holds when com.a is installed and neither
 * com.b nor com.c is.
 */
class Targeting extends BooleanExpressionEvaluator {
    private Context context;

    Targeting(Context context) {
        this.context = context;
    }

    /**
     * A campaign without a targeting expression is shown to everyone. An expression that cannot
     * be parsed fails.
     */
    boolean isTargetingSucceeded(JSONObject campaignJson) {
        // optString gives an empty string for a missing key, so a missing expression and an empty
        // one both show the campaign.
        String expression = campaignJson.optString("targeting");
        if (expression.isEmpty()) {
            return true;
        }
        return evaluateBoolean(expression);
    }

    @Override
    protected Boolean evaluateOperand(String expression) {
        // Whitespace around an operand is allowed, e.g. "com.a & com.b".
        String operand = expression.trim();
        if (operand.equals("true")) {
            return true;
        }
        if (operand.equals("false")) {
            return false;
        }
        // Any other operand is a package name, and one not installed is false.
        return isInstalled(operand);
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
