/*
 * Base for item holders: the constructor has YXResUtil fill the holder from the given layout, and
 * subclasses render each item in bind.
 */
package im.yixin.gamesdk.inner.support.widget;

import android.view.View;

import im.yixin.gamesdk.util.YXResUtil;

public abstract class YXViewHolder<T> {

    public YXViewHolder(View layout) {
        YXResUtil.inflateView(this, layout);
    }

    public abstract void bind(int position, int count, T currentItem);

}
