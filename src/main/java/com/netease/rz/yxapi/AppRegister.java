/*
 * Supplies the shared game ID as the app ID to the Yixin SDK's base broadcast receiver, and does
 * nothing once Yixin starts.
 */
package com.netease.rz.yxapi;

import android.content.Context;

import com.netease.rz.CCYixinGlobalConstant;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;
import im.yixin.sdk.channel.YXMessageProtocol;

public class AppRegister extends YXAPIBaseBroadcastReceiver {
	
	@Override
	protected String getAppId(Context context) {
		return CCYixinGlobalConstant.GameID;
	}
	@Override
	protected void onAfterYixinStart(YXMessageProtocol message) {
	}
}
