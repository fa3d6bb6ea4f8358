/*
 * Holds process-wide SDK settings in static fields that init fills from a Context: the game id and
 * secret from the manifest meta-data, the device id, the app version, and one HTTP header. init
 * runs its steps in a fixed order because initHeaders reads the game id and device id stored by
 * the earlier steps. Before init, the getters return null or 0, except the device id, which is an
 * empty string. The header value is a JSON summary of platform, OS level, device, SDK level and
 * game id, AES-encrypted and then Base64-encoded. The class also builds the text of gift and
 * invitation messages.
 */
package im.yixin.gamesdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import im.yixin.gamesdk.meta.AppMessage;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * meta信息
 */
public class YXMetaInfo {

    /**
     * Used as the AES key by encrypt, which requires exactly 16 characters.
     */
    private static final String YX_KEY = "YX_STAT_KEY_0000";
    /** 需要在AndroidManifest.xml中做相应设置 **/
    private static final String META_GAME_ID = "YX_GAME_ID";
    private static final String META_GAME_SECRET = "YX_GAME_SECRET";
    /**
     * Sent as sdkVer in the statistics header.
     */
    private static final int SDK_VER = 6;

    // sdk init
    private static String sIMEI = "";
    private static String sGameId;
    private static String sGameSecret;
    /**
     * Single-element array built by initHeaders; getHeaders hands out this same array.
     */
    private static Header[] mHeaders;
    private static int mVersionCode;
    private static String mVersionName;

    /**
     * The game id check can throw IllegalArgumentException before any other step runs, so a bad
     * manifest leaves the device id, version and headers unset.
     */
    public static void init(Context context) {
        initGameParams(context);
        initIMEI(context);
        loadVersionInfo(context);
        initHeaders();
    }

    private static void initGameParams(Context context) {
        sGameId = getGameId(context);
        sGameSecret = getGameSecret(context);
        checkValidGameId(sGameId);
    }

    private static void checkValidGameId(String gameId) {
        // Accepts only a non-empty id that begins with "ga". An id missing from the meta-data
        // arrives as an empty string and fails here.
        if (TextUtils.isEmpty(gameId) || !gameId.startsWith("ga")) {
            throw new IllegalArgumentException("error gameId: " + gameId);
        }
    }

    public static void initIMEI(Context context) {
        // Without a Context, or without READ_PHONE_STATE granted to this package, the device id
        // keeps its previous value, which is empty on first use.
        if (context == null || context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sIMEI = telephonyManager.getDeviceId();
    }

    private static void initHeaders() {
        // The array is replaced on each call. If encryption throws, its slot stays null and
        // getHeaders returns an array that holds null.
        mHeaders = new Header[1];
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", "aos");
            jsonObject.put("osVer", getOsVersion());
            jsonObject.put("deviceInfo", Build.DEVICE);
            jsonObject.put("deviceID", getImei());
            // sdkVer is sent as a string, while osVer is the integer API level.
            jsonObject.put("sdkVer", String.valueOf(SDK_VER));
            jsonObject.put("gameId", getGameId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mHeaders[0] = new BasicHeader("Yxgame-statistic", encrypt(jsonObject.toString(), YX_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the UTF-8 bytes of sSrc with AES in CBC mode with PKCS5 padding and a fixed IV,
     * then Base64-encodes without line breaks so the result fits in one header value. A null key,
     * or one whose length is not 16, gives null. The check counts characters, so the UTF-8 bytes
     * form a 128-bit key only when each character takes one byte.
     */
    private static String encrypt(String sSrc, String sKey) throws Exception {
        if (sKey == null) {
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            return null;
        }
        byte[] raw = sKey.getBytes("UTF-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes("UTF-8"));//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);//此处使用BASE64做转码
    }

    private static String getGameId(Context context) {
        return getMeta(context, META_GAME_ID);

    }

    private static String getGameSecret(Context context) {
        return getMeta(context, META_GAME_SECRET);

    }

    /**
     * Never returns null. No meta-data, no entry, or an entry the Bundle holds as a non-string
     * type all give an empty string.
     */
    private static String getMeta(Context context, String key) {
        Bundle metaData = getAppMeta(context);
        String value = metaData == null ? null : metaData.getString(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Returns null for a null Context or when the package cannot be found. The meta-data Bundle
     * itself is null when the manifest declares none.
     */
    private static Bundle getAppMeta(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return appInfo.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getGameId() {
        return sGameId;
    }

    public static String getGameSecret() {
        return sGameSecret;
    }

    public static String getImei() {
        return sIMEI;
    }

    public static Header[] getHeaders() {
        return mHeaders;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * If the package lookup fails, versionCode stays at 0 and versionName at null.
     */
    private static final void loadVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                mVersionCode = info.versionCode;
                mVersionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static int versionCode() {
        return mVersionCode;
    }

    public static String versionName() {
        return mVersionName;
    }

    /**
     * 初始化好友礼包消息
     *
     * @param gameName 游戏名称
     * @return AppMessage
     */
    public static AppMessage giftMessage(String gameName) {
        AppMessage giftMsg = new AppMessage();
        // Title, description and comment all embed gameName. The description and the comment carry
        // the same text, and the comment becomes "ps" in the JSON.
        giftMsg.setTitle(String.format("下载[%s]，领取易信专属礼包", gameName));
        giftMsg.setDesc(String.format("我刚刚在[%s]领取了游戏礼包，你们也来试试吧", gameName));
        giftMsg.setComment(String.format("我刚刚在[%s]领取了游戏礼包，你们也来试试吧", gameName));
        return giftMsg;
    }

    /**
     * 初始化好友邀请消息
     *
     * @param gameName   游戏名称
     * @param isInviteYx 是否为易信好友模式
     * @return AppMessage
     */
    public static AppMessage inviteFriendMessage(String gameName, boolean isInviteYx) {
        AppMessage appmsg = new AppMessage();
        String title;
        String desc;
        // isInviteYx picks which text set is used. In that branch only the title names the game;
        // the description is a fixed sentence.
        if (isInviteYx) {
            title = String.format("我正在玩[%s]，感觉很赞，一起来玩吧", gameName);
            desc = String.format("找到一款好游戏，无聊的时候一点也不怕，快来加入吧");
        } else {
            title = String.format("原来你也在玩[%s]，好巧我也在", gameName);
            desc = String.format("还等什么，咱们[%s]里面约", gameName);
        }
        appmsg.setTitle(title);
        appmsg.setDesc(desc);
        // The comment repeats the description in both branches.
        appmsg.setComment(desc);
        return appmsg;
    }

}
