/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app, the Alipay SDK jar), which cannot be had here.
 * It charges nothing: it answers unpaid, status "6001" (cancelled by the user). Only test code sets
 * `status` to another value ("9000" for paid); for "9000" the result carries back the order info
 * with its sign, as a paid order's result does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** The status of the next pay: unpaid unless a test sets it. */
    public static volatile String status = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        String s = status;
        String result = "9000".equals(s) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + s + "};memo={};result={" + result + "}";
    }
}
