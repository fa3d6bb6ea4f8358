package im.yixin.gamesdk.authorization;

import im.yixin.gamesdk.meta.GameAccount;

/**
 * 用户信息变动的监听接口
 */
public interface YXAccountListener {

    /**
     * 用户信息（游戏账号）变动的回调
     *
     * @param account 游戏账号信息，为null时说明未登录
     */
    void onAccountChangeListener(GameAccount account);
}
