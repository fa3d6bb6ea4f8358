/*
 * Serializable description of a game package offered for upgrade, filled from a server JSON object
 * by fromJson. It keeps the raw JSON text so the package can be stored and parsed again. Equality
 * covers only the identity and version fields.
 */
package im.yixin.gamesdk.inner.upgrade.meta;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YXGamePackage implements Serializable {
    private static final int UPDATE_TYPE_REMINDER = 0x0; // 提醒升级
    /**
     * Only the force value is checked when parsing: any updateType other than 1 is treated as a
     * reminder.
     */
    private static final int UPDATE_TYPE_FORCE = 0x1; // 强制升级

    String packageName;
    int versionCode;
    String versionName;
    String gameId;
    boolean forceUpgrade;
    String url;
    /**
     * Raw text given to fromJson; YXUpgradeActivity stores it when the user declines a suggested
     * upgrade.
     */
    String json;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Returns null for empty input, malformed JSON, or a missing or mistyped key among
     * androidPackageName, version, gameId, updateType and androidDownloadUrl. versionCode is not
     * read, so parsed packages keep 0, and YXUpgradeHelper then decides by version name unless the
     * local code is negative.
     */
    public static YXGamePackage fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            YXGamePackage info = new YXGamePackage();
            info.setPackageName(jsonObject.getString("androidPackageName"));
            info.setVersionName(jsonObject.getString("version"));
            info.setGameId(jsonObject.getString("gameId"));
            info.setForceUpgrade(jsonObject.getInt("updateType") == UPDATE_TYPE_FORCE);
            info.setUrl(jsonObject.getString("androidDownloadUrl"));
            info.setJson(json);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null) {
            YXGamePackage obj = (YXGamePackage) o;

            // 只比较gameId, packageName, versionCode, versionName
            ret = TextUtils.equals(this.getGameId(), obj.getGameId())
                    && TextUtils.equals(this.getPackageName(), obj.getPackageName())
                    && (this.getVersionCode() == obj.getVersionCode())
                    && TextUtils.equals(this.getVersionName(), obj.getVersionName());

        }
        return ret;
    }

    @Override
    public String
    toString() {
        // url and json are left out of this text.
        return "PackageInfo{" +
                "packageName='" + packageName + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", versionName='" + versionName + '\'' +
                ", gameId='" + gameId + '\'' +
                ", forceUpgrade=" + forceUpgrade +
                '}';
    }

}
