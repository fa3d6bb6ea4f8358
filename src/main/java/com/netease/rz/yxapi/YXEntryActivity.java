/*
 * Activity that receives the Yixin SDK's responses and requests, shows a toast for each outcome
 * and reports results to the Unity object PublishChannelHandler. Share responses (type 1) and auth
 * responses (type 2) that fail send a message to Unity and close the activity after a 500 ms
 * delay. A successful auth hands its code to getToken, which exchanges it through the game API and
 * forwards the token to Unity only when AndroidPlugin.IsLaunched. A type 3 request relaunches the
 * game package instead. getTokenByHttpPost exchanges a code over HTTP and stores the parsed token
 * fields in CCYixinGlobalConstant's static fields.
 */
package com.netease.rz.yxapi;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.netease.rz.CCYixinGlobalConstant;
import com.netease.rz.webview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import im.yixin.gamesdk.api.BaseYXGameEntryActivity;
import im.yixin.gamesdk.api.YXGameApi;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.ShowYXMessageFromYX;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class YXEntryActivity  extends BaseYXGameEntryActivity{
	
	private static final String TAG="Unity";
	
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Each call asks the factory again for the instance bound to this activity; getToken and its
	 * callback go through here rather than keeping a field.
	 */
	@Override
	protected YXGameApi getIYXGameApi() {		
		return YXGameApiFactory.getApiInstance(this);
	}
	

    /**
     * Dispatches on the response type, then on errCode; an errCode not listed in the inner
     * switches gets no toast, sends nothing to Unity and does not schedule finishing.
     */
    @Override  
    public void onResp(BaseResp resp) {  
    	Log.i(TAG, "onResp called: errCode=" + resp.errCode + ",errStr=" + resp.errStr  
                + ",transaction=" + resp.transaction);  
        switch (resp.getType()) 
        {          
            case 1: // send message
                // The cast matches the type checked by the outer case; the auth branch relies on
                // the same pairing.
                SendMessageToYX.Resp sendMessageResp = (SendMessageToYX.Resp) resp;  
                switch (sendMessageResp.errCode) {  
	                // A successful share only shows a toast and finishes; Unity is told nothing on
	                // success.
	                case 0: // ok
	                	Log.i(TAG, "onResp called: errCode=" + sendMessageResp.errCode);
	                	Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
	                	StartFinishingMe();
	                	break;
	                case -1: // common error
	                	// Share failures pass the same Chinese text as the toast to
	                	// HandleSendFailedMessageReturn, so Unity receives a readable reason, not
	                	// a code.
	                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleSendFailedMessageReturn",
                               "分享失败");
	                	Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
	                	StartFinishingMe();
	                	break;                      
	                case -3: // sending failed
	                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleSendFailedMessageReturn",
                               "发送失败");
	                	Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
	                	StartFinishingMe();
	                	break;  
	                case -2: // user cancelled
	                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleSendFailedMessageReturn",
                               "用户取消");
	                	Toast.makeText(this, "用户取消", Toast.LENGTH_LONG).show();
	                	StartFinishingMe();
	                	break;  
                          
                }
                break;  
            case 2: // send auth
                SendAuthToYX.Resp authResp = (SendAuthToYX.Resp) resp;  
                Log.i(TAG, "onResp called: errCode=" + authResp.errCode);
                switch (authResp.errCode) 
                {  
                // Unlike the failure cases, success does not finish here; finishing waits for the
                // token callback in getToken.
                case 0: // ok
                	Log.i(TAG, "onResp called: ok errCode=" + authResp.errCode);
                	Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
                	getToken(authResp.code);
                	break; 
                case -1: // common error
	                	Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
	                	// Auth failures send the errCode as text, so a denial (-4) arrives in
	                	// Unity as the string "-4".
	                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleFailedOauthCode",
                                String.valueOf(authResp.errCode));
	                	StartFinishingMe();
	                	break;                    
                case -4: // auth denied
                	Toast.makeText(this, "用户拒绝", Toast.LENGTH_LONG).show();
                	Log.e(TAG, "UnitySendMessage succ");
                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleFailedOauthCode",
                                String.valueOf(authResp.errCode));
                	StartFinishingMe();
                	break;  
                case -2: // user cancelled
                	Toast.makeText(this, "用户取消", Toast.LENGTH_LONG).show();
                	UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleFailedOauthCode",
                                String.valueOf(authResp.errCode));
                	StartFinishingMe();
                	break;  
                
                }
                break;  
            default:  
                break;  
        }

    }  
    
    /**
     * Queues finish() to run 500 ms later on the looper of the calling thread; the no-argument
     * Handler needs that thread to have a looper.
     */
    public void StartFinishingMe()
    {
	    Log.i(TAG, "StartFinishingMe");
        new Handler().postDelayed(new Runnable(){  
            public void run() {
            	finish();
            }  
        }, 500);   
    }
    
    /**
     * Sends the client ID, secret and code as query parameters with an empty body, reads the whole
     * reply and parses it only if it looks like a JSON object. It blocks the calling thread for
     * the network round trip, and any exception, including a missing JSON field, is logged and
     * swallowed.
     */
    private void getTokenByHttpPost(String code)
    {
    	try {
			// Create a URL for the desired page
	        URL url = new URL("https://game.yixin.im/oauth/token?client_id="+CCYixinGlobalConstant.GameID+"&client_secret="+CCYixinGlobalConstant.GameSecret+
					"&grant_type=authorization_code"
					+"&code="+code);
            URLConnection conn = url.openConnection();
	        conn.setDoOutput(true);
	        // 50000 ms is a 50-second connect timeout; no read timeout is set, so reading can wait
	        // longer.
	        conn.setConnectTimeout(50000);
	        // OutputStreamWriter接口，用于将Java编码中的字符写入输出流
	        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        // Writing to the output stream, even an empty string, makes the connection send a
	        // request body, so the request goes out as a POST.
	        wr.write("");
	        wr.flush();
	       // Get the response
	        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        String line;
	        StringBuilder sbuilder = new StringBuilder();
	        while ((line = rd.readLine()) != null) 
	        {
	            sbuilder.append(line + "\n");
	        }
	        wr.close();
	        rd.close();
	        // A reply that is empty or not an object, such as an HTML error page, goes to the
	        // failure toast with its raw text.
	        if (sbuilder.toString().length() > 0 && sbuilder.toString().startsWith("{"))
			{
				JSONTokener jsonParser = new JSONTokener(sbuilder.toString());
		        JSONObject info = (JSONObject) jsonParser.nextValue();
		        // Fields are assigned in order, so if refresh_token is missing, AccessToken and
		        // ExpireIn are already updated when getString throws.
		        CCYixinGlobalConstant.AccessToken=info.getString("access_token");
		        CCYixinGlobalConstant.ExpireIn=info.getLong("expires_in");
		        CCYixinGlobalConstant.RefreshToken=info.getString("refresh_token");
		        CCYixinGlobalConstant.TokenType=info.getString("token_type");
		        
	    		Toast.makeText(this, "获取token成功：code="+code+", token="+CCYixinGlobalConstant.AccessToken, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, "获取token失败："+sbuilder.toString(), Toast.LENGTH_LONG).show();
			}
	        // Logs on both branches, so after a failure it prints whatever values the constants
	        // held before.
	        Log.i(TAG, "token_type="+CCYixinGlobalConstant.TokenType
	        +",expires_in="+CCYixinGlobalConstant.ExpireIn);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG,"Exception="+e.getMessage());
		}
                
    }
    /**
     * Exchanges the auth code through the SDK's fetchToken; the result arrives in the callback,
     * which finishes the activity on both success and failure.
     */
    private void getToken(String code){
        getIYXGameApi().fetchToken(this, code, new YXGameCallbackListener<Void>() {  
            @Override  
            public void callback(int statusCode, Void data) {
            	Log.i(TAG, "getToken....");
            	Log.i(TAG, "getToken"+(getIYXGameApi().getToken() != null)); 
            	if(statusCode==YXGameStatusCode.SUCCESS)
            	{
            		Toast.makeText(YXEntryActivity.this, "登录成功", Toast.LENGTH_LONG).show();
            		// The token is forwarded only when the Unity side is running; otherwise it
            		// stays in the SDK and Unity gets no message.
            		if(AndroidPlugin.IsLaunched)
            		{
            			UnityPlayer.UnitySendMessage("PublishChannelHandler","OnGetAuthCode",  
            					getIYXGameApi().getToken());
            		}
            		else {
            			Log.i(TAG, "Game aint started yet.");
    				}
            		StartFinishingMe();
            	}
            	else {
            		// SDK status codes go to the same HandleFailedOauthCode method as Yixin auth
            		// errCodes, so Unity gets both kinds of code on one channel.
            		UnityPlayer.UnitySendMessage("PublishChannelHandler","HandleFailedOauthCode",
            				String.valueOf(statusCode));
            		StartFinishingMe();
            	}
  
            }  
        });  
    } 
	
	/**
	 * Handles requests Yixin sends into the app: type 1 shows a debug toast and closes, and type 3
	 * brings the game forward.
	 */
	@Override
	public void onReq(BaseReq req) {
		Log.i(TAG, "onReq called: transaction=" + req.transaction);  
        switch (req.getType())
        {  
            case 1: // send message
                SendMessageToYX.Req sendMessageReq = (SendMessageToYX.Req) req;  
                // Shows the message title, description and transaction through showMsg before
                // closing.
                showMsg("demo回调-SendMessageToYX.Req", "title=" + sendMessageReq.message.title  
                        , "desc=" + sendMessageReq.message.description  
                        , "transcion=" + sendMessageReq.transaction);  
                StartFinishingMe();
                break;  

            case 3: // show message from Yixin
                ShowYXMessageFromYX.Req showMessageReq = (ShowYXMessageFromYX.Req) req;  
                
        	    Log.i(TAG, "UnityPlayer.currentActivity is "+ (UnityPlayer.currentActivity  == null));  
        	    Log.i(TAG, "AndroidPlugin not IsLaunched StartFinishingMe");
        	    // startActivity is posted to the looper, so it runs after onReq returns. This
        	    // branch does not call StartFinishingMe.
        	    new Handler().post(new Runnable(){  
        	        public void run() {  
        	            Intent intent =getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.netease.rz");  
        	            // CLEAR_TOP removes activities above the launch activity if it is already
        	            // in the task, and NEW_TASK is needed because the intent comes from the
        	            // application context.
        	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        	            startActivity(intent);  
        	        } 	            
        	    });  	 
        	    break;
            default:  
                break;  
        }

	}
	
	/**
	 * Joins the title and messages with newlines, e.g. ("t", "a", "b") becomes
	 * "------api:t-----\na\nb", then logs it at error level and shows it as a short toast through
	 * the application context.
	 */
	public void showMsg(String title, String... msgs) {  
        StringBuffer sb = new StringBuffer("------api:" + title + "-----");  
  
        for (String m : msgs) {  
            sb.append("\n");  
            sb.append(m);  
        }  
  
        Log.e("Game.SDK.API", sb.toString());
        Toast.makeText(getApplicationContext(), sb.toString(), Toast.LENGTH_SHORT).show();  
    }
}
