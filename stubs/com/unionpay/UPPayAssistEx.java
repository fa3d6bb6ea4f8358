/*
 * Stand-in for UnionPay's UPPayAssistEx (com.unionpay, the UnionPay SDK jar), which cannot be had
 * here. It starts the stand-in pay screen (com.unionpay.uppay.PayActivity) for a result, handing it
 * the order info and mode; that screen answers unpaid.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    public static final int REQUEST_CODE = 10;

    public static void startPayByJAR(Activity activity, Class<?> payActivityClass, String spId, String sysProvider,
            String orderInfo, String mode) {
        Intent intent = new Intent(activity, payActivityClass);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
