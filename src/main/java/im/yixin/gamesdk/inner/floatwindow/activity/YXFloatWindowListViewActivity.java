package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.yixin.gamesdk.inner.support.widget.YXViewID;

/**
 * A float window page that shows one list, with a text in its place while the list is empty.
 */
public abstract class YXFloatWindowListViewActivity extends YXFloatWindowBaseActivity
        implements AdapterView.OnItemClickListener {

    @YXViewID("yx_game_sdk_list")
    protected ListView mListView;

    @YXViewID("yx_game_sdk_empty")
    private TextView mEmptyView;

    private BaseAdapter mAdapter;

    protected abstract BaseAdapter configAdapter();

    protected abstract String getEmptyText();

    @Override
    public String getLayoutRes() {
        return "yx_game_sdk_float_list";
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        mAdapter = configAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Redraws the rows from the subclass's current data. The empty text is read here because it
     * may depend on state set after the views were found.
     */
    protected void updateListView() {
        mEmptyView.setText(getEmptyText());
        mAdapter.notifyDataSetChanged();
    }

    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
