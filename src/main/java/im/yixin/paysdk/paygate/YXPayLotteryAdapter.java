/*
 * Adapter that lists lottery entries, inflating each row layout by name through YXResUtil and
 * keeping a view holder in the row's tag. The holder's fields carry YXViewID names of the row's
 * views, and bind copies each entry's description and tip into them. A null list counts as empty.
 */
package im.yixin.paysdk.paygate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.yixin.gamesdk.inner.support.widget.YXViewHolder;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.paysdk.paygate.meta.YXPayLottery;

import java.util.List;

/**
 * Lists the lottery activities of the pay gate, one row (yx_pay_lottery_list_item) each.
 */
public class YXPayLotteryAdapter extends BaseAdapter {

	private Context mContext;
	private List<YXPayLottery> mLotteryList;

	public YXPayLotteryAdapter(Context context, List<YXPayLottery> data) {
		mLotteryList = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mLotteryList != null ? mLotteryList.size() : 0;
	}

	@Override
	public YXPayLottery getItem(int position) {
		// Guards against a null list and positions past its end by returning null, which bind then
		// skips.
		return (mLotteryList != null && mLotteryList.size() > position) ? mLotteryList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the rows have no distinct ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = YXResUtil.inflateView(mContext, "yx_pay_lottery_list_item");
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder made when it was first inflated, so no
			// view lookup is repeated.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(position, getCount(), getItem(position));
		return convertView;
	}

	class ViewHolder extends YXViewHolder<YXPayLottery> {

		@YXViewID("yx_pay_lottery_item_desc")
		TextView desc;
		@YXViewID("yx_pay_lottery_item_tip")
		TextView tip;

		public ViewHolder(View root) {
			super(root);
		}

		@Override
		public void bind(int position, int count, YXPayLottery data) {
			if (data != null) {
				desc.setText(data.getDesc());
				tip.setText(data.getTip());
			}
		}
	}
}
