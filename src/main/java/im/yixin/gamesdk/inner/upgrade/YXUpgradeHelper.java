/*
 * Decides whether a package described by the server is newer than the running game. It accepts
 * only a package whose game id matches the local one, ignoring case. It then upgrades on a higher
 * version code, and otherwise compares dotted version names number by number.
 */
package im.yixin.gamesdk.inner.upgrade;

import android.text.TextUtils;

import im.yixin.gamesdk.inner.upgrade.meta.YXGamePackage;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.sdk.util.SDKLogger;

public class YXUpgradeHelper {
	/**
	 * 此处为一个简单的版本比较算法
	 */
	public static boolean needUpgrade(YXGamePackage packageInfo) {
        // An empty remote game id or a different game means no upgrade.
        if (TextUtils.isEmpty(packageInfo.getGameId()) ||
                !TextUtils.equals(YXMetaInfo.getGameId().toLowerCase(), packageInfo.getGameId().toLowerCase())) {
            return false;
        }
        // 如果版本号提升 则直接升级
        int localCode = YXMetaInfo.versionCode();
		if (packageInfo.getVersionCode() > localCode) {
			return true;
		}
        // 如果版本号不提升 则根据版本名称再次比较
		String localName = YXMetaInfo.versionName();
		// Without a local version name, only the version code can trigger an upgrade.
		if (!TextUtils.isEmpty(localName)) {
			try {
                String[] remoteParts = packageInfo.getVersionName().split("\\.");
                String[] localParts = localName.split("\\.");
                int remoteLength = remoteParts.length;
                int localLength = localParts.length;
                // Parts are compared left to right over the shorter length and the first differing
                // part decides; remote 1.2.10 beats local 1.2.9 because 10 > 9.
                for (int i = 0; i < Math.min(localLength, remoteLength); i++) {
                    int newValue = Integer.parseInt(remoteParts[i]);
                    int oldValue = Integer.parseInt(localParts[i]);
                    if (newValue > oldValue) {
                        return true;
                    } else if (newValue < oldValue) {
                        return false;
                    }
                }
				// 主版本号一致的情况下 如果查询到的版本号更高 则提升
                if (remoteLength > localLength) {
                    // With an equal common prefix, extra remote parts count only if one is
                    // nonzero: 1.2.1 beats 1.2, but 1.2.0 does not. Extra local parts never lead
                    // to an upgrade.
                    for (int i = localLength; i < remoteLength; i++) {
                        int value = Integer.parseInt(remoteParts[i]);
						if (value != 0) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-numeric part or a null remote version name ends up here, and the method
                // then returns false.
                SDKLogger.e(YXUpgradeHelper.class, "InstallUtil needUpgrade error: "+packageInfo.getVersionName()+" "+localName);
			}
		}
		return false;
	}
}
