/*
 * Background task that reads recorded event timestamps from the SDK database and wraps them in one
 * JSON body with SDK version, device id and OS version. It then posts that body to the track
 * upload URL built from the current access token. execute builds the JSON first, which also
 * records the newest timestamp in mMaxTimeStamp, then posts it. It returns a status code together
 * with that timestamp.
 */
package im.yixin.gamesdk.inner.tasks;

import android.text.TextUtils;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.req.YXGameRequest;
import im.yixin.gamesdk.inner.req.YXGameRequestCode;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.inner.support.infra.DefaultTask;
import im.yixin.gamesdk.inner.support.infra.DefaultTaskCallback;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.sdk.util.SDKHttpUtils;
import im.yixin.sdk.util.SDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计信息上传任务
 */
public class UploadTrackEventTask extends DefaultTask {

    private static final String TAG_SDK_VERSION = "sdkversion";
    private static final String TAG_DEVICE_ID = "deviceid";
    private static final String TAG_DATA = "data";
    private static final String TAG_EVENT = "event";
    private static final String TAG_OS_VERSION = "osversion";
    private static final String TAG_TIME = "time";

    /**
     * Largest timestamp seen while building the body; it starts at 0 in a new task and is only
     * ever raised, so with no events it stays 0.
     */
    private long mMaxTimeStamp;

    public UploadTrackEventTask(DefaultTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object[] execute(Object[] args) {
        SDKLogger.d(UploadTrackEventTask.class, "开始上传统计信息");

		String json = buildJson();
		// Slot 0 holds the status code and slot 1 the newest uploaded timestamp; if the post
		// throws, they become 400 and -1.
		Object[] ret = new Object[2];
		try {
            if (!TextUtils.isEmpty(json)) {
                postStatistics(json);
            }
			ret[0] = YXGameRequestCode.SUCCESS_200;
            ret[1] = mMaxTimeStamp;
		} catch (Exception e) {
			e.printStackTrace();
			ret[0] = 400;
            ret[1] = -1;
		}
		return ret;
    }

    /**
     * 上传统计信息
     */
    private void postStatistics(String json) throws Exception {
        /** 1. 构建Entity */
        HttpEntity entity = new StringEntity(json, "UTF-8");
        /** 2. 执行请求 */
        SDKHttpUtils.getInstance()
                .post(YXGameRequest.URL.uploadTrack(YXLoginManager.get().getAccessToken()),
                        "application/json; charset=UTF-8", entity);
    }

    /**
     * For statistics {login=[100, 250]} this yields
     * {"sdkversion":6,...,"data":[{"event":"login","time":[100,250]}]} and leaves mMaxTimeStamp at
     * 250. A JSONException is only printed, so whatever was put before it is still returned.
     */
    private String buildJson() {
        HashMap<String, ArrayList<Long>> statistics = YXSdkDB.get().getStatistics();

        JSONObject object = new JSONObject();
        try {
            object.put(TAG_SDK_VERSION, 6);
            object.put(TAG_DEVICE_ID, YXMetaInfo.getImei());
            object.put(TAG_OS_VERSION, YXMetaInfo.getOsVersion());

            JSONArray dataArray = new JSONArray();
            for (Map.Entry<String, ArrayList<Long>> entry : statistics.entrySet()) {
                JSONObject dataObj = new JSONObject();
                dataObj.put(TAG_EVENT, entry.getKey());
                JSONArray timeArray = new JSONArray();
                for (Long time : entry.getValue()) {
                    mMaxTimeStamp = Math.max(time, mMaxTimeStamp);
                    timeArray.put(time);
                }
                dataObj.put(TAG_TIME, timeArray);
                dataArray.put(dataObj);
            }
            object.put(TAG_DATA, dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

}
