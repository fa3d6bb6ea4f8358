/*
 * Stand-in for UnionPay's pay screen (com.unionpay.uppay.PayActivity, the UnionPay SDK jar), which
 * cannot be had here. It charges nothing: it finishes at once with the extra pay_result "cancel".
 * Only test code sets `payResult` to another value ("success", "fail").
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    /** The pay_result of the next pay: unpaid unless a test sets it. */
    public static volatile String payResult = "cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", payResult));
        finish();
    }
}
