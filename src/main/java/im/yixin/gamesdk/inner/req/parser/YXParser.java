package im.yixin.gamesdk.inner.req.parser;

/**
 * 数据转换接口
 * <br/><br/>
 */
public interface YXParser<T> {
    /**
     * 解析网络请求结果<br/>
     *
     * @param result 网络请求原始结果
     * @return 返回目的数据类型
     */
    T parseResult(String result);

    /**
     * 解析网络请求异常结果<br/>
     *
     * @return 请求或解析失败时返回的结果
     */
    T errorResult();

    /**
     * 是否自行处理结果
     * <br/><br/>
     */
    boolean handleResult();
}
