/*
 * Tracks one play session and reports its start and end to a game-time endpoint over HTTP.
 * onGameStart and onGameEnd share startTime, endTime and a Timer: an end only schedules its report
 * after DELAY, and a start inside that window cancels the timer and resumes the same session.
 * Reports run on a small thread pool and are sent only while the login manager holds a non-empty
 * access token.
 */
package im.yixin.gamesdk.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.req.YXGameRequest;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.sdk.util.SDKHttpUtils;
import im.yixin.sdk.util.SDKLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏时间同步
 */
public class YXGameTimeSynchronous {

    // 游戏结束后延迟上报的时间，期间重新开始则视为同一局
    private static final int DELAY = 20000;
    /**
     * Set by the constructor, so get() returns the most recently built tracker, or null before any
     * exists.
     */
    private static YXGameTimeSynchronous sInstance;
    private final Context context;
    private final ThreadPoolExecutor threadPoolExecutor;

    private long startTime = 0;
    private long endTime = 0;
    private Timer mEndTimer;

    YXGameTimeSynchronous(Context context) {
        this.context = context;
        // One core thread and at most three, with extra idle threads ending after five minutes;
        // the queue holds ten tasks, and once it and the threads are full the oldest queued report
        // is dropped for the new one.
        this.threadPoolExecutor = new ThreadPoolExecutor(1, 3, 5 * 60 * 1000,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.mEndTimer = new Timer();
        sInstance = this;
    }

    public static YXGameTimeSynchronous get() {
        return sInstance;
    }

    /**
     * An open session (start set, no end) keeps the earlier of startTime and now. If it ended
     * within DELAY ms, e.g. ended at 100000 and restarted at 115000, the pending end report is
     * cancelled and the session goes on. An end older than DELAY, or one not after the start,
     * resets, and only a fresh session, with both times zero, sends a start report.
     */
    public void onGameStart() {
        if (startTime != 0 && endTime == 0) {
            startTime = (startTime <= System.currentTimeMillis()) ? startTime
                            : System.currentTimeMillis();
        } else if (endTime != 0 && startTime != 0) {
            if (endTime <= startTime) {
                reset();
            } else if (System.currentTimeMillis() - endTime <= DELAY) {
                startTime = (startTime <= System.currentTimeMillis()) ? startTime
                                : System.currentTimeMillis();
                endTime = 0;
                mEndTimer.cancel();
                mEndTimer.purge();
                mEndTimer = null;
            } else {
                reset();
            }
        }

        if (startTime == 0 && endTime == 0) {
            startTime = System.currentTimeMillis();
            synchronous(1);
        }
    }

    private void reset() {
        startTime = 0;
        endTime = 0;
    }

    /**
     * An end with no start, or with the clock at or before the start, just clears state without
     * any report. Otherwise the end report waits DELAY ms, and its task resets both times so the
     * next start opens a new session.
     */
    public void onGameEnd() {
        if ((startTime == 0)
                || (System.currentTimeMillis() <= startTime)) {
            reset();
            return;
        } else {
            endTime = System.currentTimeMillis();
            // An earlier timer, pending or spent, is cancelled so that its thread ends.
            if (mEndTimer != null) {
                mEndTimer.cancel();
            }
            mEndTimer = new Timer();
            mEndTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronous(-1);
                    reset();
                }
            }, DELAY);
        }
    }

    /**
     * Errors from submitting the task or from sending are only logged, so start and end calls
     * never throw from here.
     */
    private synchronized void synchronous(final int oauthLogin) {

        try {
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sentGameTime(oauthLogin);
                    } catch (Exception e) {
                        SDKLogger.e(YXGameTimeSynchronous.class,
                                "push time error", e);
                    }
                }
            });
        } catch (Exception e) {
            SDKLogger.e(YXGameTimeSynchronous.class, "synchronous error", e);
        }
    }

    /**
     * 上传游戏时长及登录信息
     *
     * @param oauthLogin 1为开始，-1为结束
     * @return 是否已发送
     */
    private boolean sentGameTime(int oauthLogin) {
        boolean result = false;

        // With no access token, nothing is built or sent and false is returned.
        if (!TextUtils.isEmpty(YXLoginManager.get().getAccessToken())) {

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("op", "aos");
                jsonData.put("osVer", YXMetaInfo.getOsVersion());
                jsonData.put("deviceInfo", Build.DEVICE);
                jsonData.put("deviceID", YXMetaInfo.getImei());
                jsonData.put("sdkVer", String.valueOf(YXGameApi.VERSION));
                jsonData.put("gameId", YXMetaInfo.getGameId());
                jsonData.put("oauthLogin", oauthLogin);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            SDKLogger.d(YXGameTimeSynchronous.class, "PUSH登录信息:" + oauthLogin);

            try {
				HttpEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
				SDKHttpUtils.getInstance().post(
						YXGameRequest.URL.sendGameTime(YXLoginManager.get().getAccessToken()),
						"application/json; charset=UTF-8", entity,
						YXMetaInfo.getHeaders());
				// result turns true once post returns without throwing; the HTTP response itself
				// is not inspected here.
				result = true;
			} catch (Exception e) {
				SDKLogger.e(YXGameTimeSynchronous.class, "sentGameTime time error", e);
			}
        }
        return result;
    }
}
