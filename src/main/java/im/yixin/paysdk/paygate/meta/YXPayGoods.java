/*
 * Holds the goods and order details of one payment, parsed by fromJson from a server JSON object.
 * Every value except the count is kept as the raw string from the JSON. getGoodsdesc is the only
 * getter that derives its result: it prefixes the quantity when more than one item is bought.
 */
package im.yixin.paysdk.paygate.meta;

import org.json.JSONException;
import org.json.JSONObject;

public class YXPayGoods {
    //游戏名称
    String gameName;
    //商品单价
    String goodPrice;
    //每元等值迷你币数量，可用于计算
    String coinPerYuan;
    // 等值迷你币的描述
    String goodsdesc4Coin;
    // 商品描述
    String goodsdesc;
    //大图片链接
    String bigIcon;
    //商品总金额
    String goodsAmount;
    // 商品数量
    int goodsCount;
    //订单内部号
    String tradeSerialid;

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGoodPrice() {
        return goodPrice;
    }

    public void setGoodPrice(String goodPrice) {
        this.goodPrice = goodPrice;
    }

    public String getCoinPerYuan() {
        return coinPerYuan;
    }

    public void setCoinPerYuan(String coinPerYuan) {
        this.coinPerYuan = coinPerYuan;
    }

    public String getGoodsdesc4Coin() {
        return goodsdesc4Coin;
    }

    public void setGoodsdesc4Coin(String goodsdesc4Coin) {
        this.goodsdesc4Coin = goodsdesc4Coin;
    }

    public String getGoodsdesc() {
        // With a count of 3 and a description Gem this returns 3 X Gem; counts of 0 or 1 return
        // the bare description.
        if (getGoodsCount() > 1) {
            return goodsCount + " X " + goodsdesc;
        } else {
            return goodsdesc;
        }
    }

    public void setGoodsdesc(String goodsdesc) {
        this.goodsdesc = goodsdesc;
    }

    public String getBigIcon() {
        return bigIcon;
    }

    public void setBigIcon(String bigIcon) {
        this.bigIcon = bigIcon;
    }

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public String getTradeSerialid() {
        return tradeSerialid;
    }

    public void setTradeSerialid(String tradeSerialid) {
        this.tradeSerialid = tradeSerialid;
    }

    /**
     * All nine keys are required. A missing key or a value of the wrong type throws JSONException,
     * which is logged and makes the whole result null, so callers must check for null.
     */
    public static YXPayGoods fromJson(JSONObject jobj) {
        try {
            YXPayGoods goods = new YXPayGoods();
            // The JSON keys are spelled differently from the fields (gamename, goodsprice,
            // trade_serialid), so renaming a field does not change what is read.
            goods.setGameName(jobj.getString("gamename"));
            goods.setGoodPrice(jobj.getString("goodsprice"));
            goods.setCoinPerYuan(jobj.getString("coinPerYuan"));
            goods.setGoodsdesc4Coin(jobj.getString("goodsdesc4Coin"));
            goods.setGoodsdesc(jobj.getString("goodsdesc"));
            goods.setBigIcon(jobj.getString("bigIcon"));
            goods.setGoodsAmount(jobj.getString("goodsamount"));
            // goodscount is read as an int, and getGoodsdesc relies on it for the quantity prefix.
            goods.setGoodsCount(jobj.getInt("goodscount"));
            goods.setTradeSerialid(jobj.getString("trade_serialid"));

            return goods;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints every field except tradeSerialid.
        return "YXPayGoods{" +
            "gameName='" + gameName + '\'' +
            ", goodPrice='" + goodPrice + '\'' +
            ", coinPerYuan='" + coinPerYuan + '\'' +
            ", goodsdesc4Coin='" + goodsdesc4Coin + '\'' +
            ", goodsdesc='" + goodsdesc + '\'' +
            ", bigIcon='" + bigIcon + '\'' +
            ", goodsAmount='" + goodsAmount + '\'' +
            ", goodsCount=" + goodsCount +
            '}';
    }
}
