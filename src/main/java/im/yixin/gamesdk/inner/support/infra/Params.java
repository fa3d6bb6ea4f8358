package im.yixin.gamesdk.inner.support.infra;

/**
 * Typed lookups into a loose argument array. A null array, an index past the end, a null element
 * or the wrong type all return def instead of throwing.
 */
public final class Params {

    /**
     * @param params 参数队列
     * @param index 指定索引
     * @param def 默认值
     * @return 指定参数
     */
    public static final int[] getDimension(Object[] params, int index, int[] def) {
        if (params == null || params.length <= index || params[index] == null || !(params[index] instanceof int[])) {
            return def;
        }
        int[] param = (int[]) params[index];
        // An int[] with fewer than two entries also returns def, so a non-default result always
        // has at least two entries.
        if (param.length <= 1) {
            return def;
        }
        return param;
    }

    /**
     * @param params 参数队列
     * @param index 指定索引
     * @param def 默认值
     * @return 指定参数
     */
    public static final String getString(Object[] params, int index, String def) {
        if (params == null || params.length <= index || params[index] == null || !(params[index] instanceof String)) {
            return def;
        }
        return (String) params[index];
    }

    /**
     * @param params 参数队列
     * @param index 指定索引
     * @param def 默认值
     * @return 指定参数
     */
    public static final boolean getBoolean(Object[] params, int index, boolean def) {
        if (params == null || params.length <= index || params[index] == null || !(params[index] instanceof Boolean)) {
            return def;
        }
        // Unboxing cannot hit null here because the check above already returned def.
        return (Boolean) params[index];
    }

    /**
     * @param params 参数队列
     * @param index 指定索引
     * @param def 默认值
     * @return 指定参数
     */
    public static final Object getObject(Object[] params, int index, Object def) {
        if (params == null || params.length <= index || params[index] == null) {
            return def;
        }
        return params[index];
    }
}
