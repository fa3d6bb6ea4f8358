/*
 * Caches the floating window's friend lists, gift list and per-account notify times, and sends its
 * server requests through YXGameTaskManager. Notify times are loaded from YXSdkDB once at
 * construction, copied onto each fetched friend, and written back to the DB, the map and the
 * cached friend when a message is sent. Each fetch method returns the current cache at once and
 * delivers fresh data later through its callback. An empty cache schedules the request directly; a
 * filled one hands it to TaskFrequencyController, tagged with the request URL. The gift-code and
 * share callbacks change Gift objects inside mGifts in place, and reset calls
 * YXGameTaskManager.cancelAll.
 */
package im.yixin.gamesdk.inner.floatwindow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import im.yixin.gamesdk.api.YXGameApi;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.req.YXGameRequest;
import im.yixin.gamesdk.inner.req.YXGameTaskManager;
import im.yixin.gamesdk.inner.req.parser.YXBooleanParser;
import im.yixin.gamesdk.inner.req.parser.YXDefaultParser;
import im.yixin.gamesdk.inner.req.parser.YXStringParser;
import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.gamesdk.inner.req.tasks.YXGamePostRequestTask;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.inner.support.infra.TaskFrequencyController;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.GameAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class YXFloatWindowDataManager {

	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes; used as the interval for both the friend refresh
	 * and the gift refresh when a cache already exists.
	 */
	private static final int RETRIEVE_GAME_FRIENDS_INTERVAL = 10 * 60 * 1000;

	/**
	 * Friends whose isIngame() was true in the last successful friend fetch; null until that fetch
	 * succeeds.
	 */
	private List<GameAccount> mGameFriends;
	/**
	 * The remaining friends from the same fetch; it is always replaced together with mGameFriends.
	 */
	private List<GameAccount> mYXFriends;
	/**
	 * Maps account id to the last notify timestamp; updateGameAccountNotifyTime keeps it in step
	 * with the DB.
	 */
	private Map<String, Long> mNotifyTime;
	/**
	 * Last gift list; null before the first fetch and after any unsuccessful one, because the
	 * fetch callback clears it first.
	 */
	private List<Gift> mGifts;

	public YXFloatWindowDataManager() {
		initData();
	}

	private void initData() {
		mNotifyTime = new HashMap<String, Long>();
		YXSdkDB.get().fillAccountsNotifyTime(mNotifyTime);
	}

	/**
	 * Returns the cached list for the requested side, which may be null. The callback later gets
	 * that side after the request ends; on failure it gets the previous cache unchanged.
	 */
	public List<GameAccount> fetchFriends(final boolean inGame, final YXGameCallbackListener<List<GameAccount>> callback) {

		final YXGameGetRequestTask<List<GameAccount>> task;

		YXGameGetRequestTask.Builder<List<GameAccount>> builder = new YXGameGetRequestTask.Builder<List<GameAccount>>();
		builder.url(YXGameRequest.URL.friendList())
		.infoKey("list")
		.callback(new YXGameCallbackListener<List<GameAccount>>() {
			@Override
			public void callback(int statusCode, List<GameAccount> data) {

				if (statusCode == YXGameStatusCode.SUCCESS) {
					List<GameAccount> gameFriends = new ArrayList<GameAccount>();
					List<GameAccount> yxFriends = new ArrayList<GameAccount>();

					// An account with no stored notify time gets 0, so a friend never messaged
					// carries lastNotifyTime 0.
					for(GameAccount ga : data) {
						Long value = mNotifyTime.get(ga.getAccountId());
						if(value == null) {
							value = 0l;
						}
						ga.setLastNotifyTime(value);
						// Splitting by isIngame rather than by the inGame flag means one
						// successful fetch refreshes both lists.
						if (ga.isIngame()) {
							gameFriends.add(ga);
						} else {
							yxFriends.add(ga);
						}
					}
					mGameFriends = gameFriends;
					mYXFriends = yxFriends;
				}

				if(callback != null) {
					callback.callback(statusCode, inGame ? mGameFriends : mYXFriends);
				}
			}
		})
		.parser(new YXDefaultParser<List<GameAccount>>() {

			@Override
			public List<GameAccount> parseResult(String result) {
				return GameAccount.fromJsonArray(inGame, result);
			}

		});
		task = builder.build();

		List<GameAccount> result;
		if(inGame)
			result = mGameFriends;
		else 
			result = mYXFriends;

		// A null or empty cache fetches immediately; otherwise the request goes through the
		// controller with a ten-minute interval.
		if(result == null || result.size() == 0) {
			YXGameTaskManager.schedule(task);
		} else {
			TaskFrequencyController.runTask(new TaskFrequencyController.VoidControllableTask() {
				@Override
				public String tag() {
					return YXGameRequest.URL.friendList();
				}
				@Override
				public void run() {
					YXGameTaskManager.schedule(task);
				}

			}, RETRIEVE_GAME_FRIENDS_INTERVAL);

		}

		return result;
	}

	public List<GameAccount> fetchGameFriends(final YXGameCallbackListener<List<GameAccount>> callback){
		return fetchFriends(true, callback);
	}

	public List<GameAccount> fetchYXFriends(final YXGameCallbackListener<List<GameAccount>> callback){
		return fetchFriends(false, callback);
	}

	public List<GameAccount> getFriends(boolean inGame) {
		return inGame ? mGameFriends : mYXFriends;
	}

	/**
	 * Uses the same return-cache-then-refresh pattern as fetchFriends, sending the gameId of the
	 * current API instance.
	 */
	public List<Gift> fetchGift(final YXGameCallbackListener<List<Gift>> callback) {
		final YXGameGetRequestTask<List<Gift>> task;

		Map<String, String> params = new HashMap<String, String>();
		params.put("gameId", YXGameApiFactory.getApiInstance(null).getGameId());
		YXGameGetRequestTask.Builder<List<Gift>> builder = new YXGameGetRequestTask.Builder<List<Gift>>();

		builder.url(YXGameRequest.URL.fetchGift())
		.params(params)
		.parser(new YXDefaultParser<List<Gift>>() {
			@Override
			public boolean handleResult() {
				return true;
			}

			@Override
			public List<Gift> parseResult(String result) {
				List<Gift> res = null;
				// The response must be an object holding a giftList array; if maxReleaseTime is
				// present it is stored through YXPref. A JSONException is logged and yields null.
				JSONTokener jsonParser = new JSONTokener(result);
				try {
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					JSONArray jsonArray = obj.getJSONArray("giftList");
					res = Gift.fromJsonArray(jsonArray);
					if(obj.has("maxReleaseTime")) {
						long maxReleaseTime = obj.getLong("maxReleaseTime");
						YXPref.setGiftTimeTagNewest(maxReleaseTime);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					res = null;
				}
				return res;
			}
		})
		.callback(new YXGameCallbackListener<List<Gift>>() {
			@Override
			public void callback(int statusCode, List<Gift> data) {
				// mGifts is cleared before the status is checked, so a failed fetch leaves it null
				// and the next fetchGift schedules at once.
				mGifts = null;
				if (statusCode == YXGameStatusCode.SUCCESS) {
					mGifts = data;
					YXFloatWindowHelper.get().updateGiftReminder();
				}

				if(callback != null) {
					callback.callback(statusCode, mGifts);
				}

			}
		});
		task = builder.build();

		if(mGifts == null) {
			YXGameTaskManager.schedule(task);
		} else {
			TaskFrequencyController.runTask(new TaskFrequencyController.VoidControllableTask() {
				@Override
				public String tag() {
					return YXGameRequest.URL.fetchGift();
				}
				@Override
				public void run() {
					YXGameTaskManager.schedule(task);
				}

			}, RETRIEVE_GAME_FRIENDS_INTERVAL);
		}

		return mGifts;
	}

	public List<Gift> getGift(){
		return mGifts;
	}
	
	/**
	 * Posts the message JSON with the gift id, and on success marks the matching cached gift as
	 * shared. If toJsonString throws JSONException, the error is only logged: no request is
	 * scheduled and the callback is never called.
	 */
	public void shareGiftToCircle(AppMessage appMessage, final Gift gift, final YXGameCallbackListener<Boolean> callback) {
		try {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("content", appMessage.toJsonString());
			params.put("giftId", String.valueOf(gift.getGiftId()));

			YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
			builder.url(YXGameRequest.URL.shareGift());
			builder.params(params);

			builder.callback(new YXGameCallbackListener<Boolean>() {
				@Override
				public void callback(int statusCode, Boolean result) {
					// A failed gift refetch may have cleared the cache.
					if(statusCode == YXGameStatusCode.SUCCESS && mGifts != null) {
						long giftId = gift.getGiftId();
						for (Gift cachedGift : mGifts) {
							if(giftId == cachedGift.getGiftId()) {
								cachedGift.setShared(true);
								break;
							}
						}
					}
					if(callback != null) {
						callback.callback(statusCode, result);
					}

				}
			});

			builder.parser(new YXBooleanParser());
			
			YXGamePostRequestTask<Boolean> task = builder.build();
			YXGameTaskManager.schedule(task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * cookie must be the GameAccount being messaged, because the callback casts it. invite picks
	 * inviteFriend over sendAppMessageToGameFriend. A true result stamps the current time as that
	 * account's notify time.
	 */
	public void sendAppMessageToFriend(String accountId, AppMessage appMessage, final Object cookie, boolean invite, final YXGameCallbackListener<Boolean> callback) {
		
		final YXGameApi api = YXGameApiFactory.getApiInstance(null);
		YXGameCallbackListener<Boolean> cb = new YXGameCallbackListener<Boolean>() {
			@Override
			public void callback(int statusCode, Boolean result) {

				if (result) {
					GameAccount account = ((GameAccount) cookie);
					// The account's own isIngame value decides which cached list gets the new
					// time.
					updateGameAccountNotifyTime(account.isIngame(), account, System.currentTimeMillis());
				}

				if(callback != null) {
					callback.callback(statusCode, result);		
				}
			}
		};

		try {
			if (invite) {
				api.inviteFriend(accountId, appMessage, cb);
			} else {
				api.sendAppMessageToGameFriend(accountId, appMessage, cb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Updates the DB first, then the map, then the cached friend. indexOf matches ga by equality,
	 * so the account must be present in the chosen list.
	 */
	private void updateGameAccountNotifyTime(boolean game, GameAccount ga, long timestamp) {
		YXSdkDB.get().insertOrUpdateAccountNotifyTime(ga.getAccountId(), timestamp);

		mNotifyTime.put(ga.getAccountId(), timestamp);

		if (game) {
			int pos = mGameFriends.indexOf(ga);
			mGameFriends.get(pos).setLastNotifyTime(timestamp);
		} else {
			int pos = mYXFriends.indexOf(ga);
			mYXFriends.get(pos).setLastNotifyTime(timestamp);
		}

	}

	/**
	 * Posts the gift id and answer and reads the giftCode field. The callback always gets the raw
	 * code, even when the cache is not changed.
	 */
	public void fetchGiftCode(final long giftId, final String answer, final YXGameCallbackListener<String> callback){
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("giftId", String.valueOf(giftId));
		params.put("answer", String.valueOf(answer));
		
		YXGamePostRequestTask.Builder<String> builder = new YXGamePostRequestTask.Builder<String>();
		builder.url(YXGameRequest.URL.fetchGiftCode())
		.params(params)
		.infoKey("giftCode")
		.callback(new YXGameCallbackListener<String>() {
			
			@Override
			public void callback(int statusCode, String data) {
				
				// Only a non-empty code updates the cached gift, if a failed refetch has not
				// cleared the cache.
				if (statusCode == YXGameStatusCode.SUCCESS && !TextUtils.isEmpty(data) && mGifts != null) {
					for(Gift gift : mGifts) {
						if (giftId == gift.getGiftId()) {
							gift.setCode(data);
							gift.setStatus(2);
							break;
						}
					}
				}
				
				if (callback != null) {
					callback.callback(statusCode, data);
				}
			}
		})
		.parser(new YXStringParser());
		YXGamePostRequestTask<String> task = builder.build();
		YXGameTaskManager.schedule(task);
	}

	/**
	 * Requests a captcha image of the given size; the captcha field is Base64-decoded into a
	 * Bitmap. The caller's callback receives it directly, and nothing is cached.
	 */
	public void fetchCaptcha(int width, int height, final YXGameCallbackListener<Bitmap> callback){
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("width", String.valueOf(width));
		params.put("height", String.valueOf(height));

		
		YXGamePostRequestTask.Builder<Bitmap> builder = new YXGamePostRequestTask.Builder<Bitmap>();
		builder.url(YXGameRequest.URL.fetchCaptcha())
		.params(params)
		.infoKey("captcha")
		.callback(callback)
		.parser(new YXDefaultParser<Bitmap>() {

			@Override
			public Bitmap parseResult(String result) {
				return base64ToBitmap(result);
			}

			public Bitmap base64ToBitmap(String base64Data) {
				byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
				// BitmapFactory returns null when the decoded bytes are not an image.
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}

		});
		YXGamePostRequestTask<Bitmap> task = builder.build();
		YXGameTaskManager.schedule(task);
	}

	/**
	 * This cancels every task in YXGameTaskManager, including requests that other callers
	 * scheduled; the cached lists are left unchanged.
	 */
	public void reset() {
		YXGameTaskManager.cancelAll();
	}

}
