/*
 * Feeds the pay-type list on the pay gate screen. Each row is inflated once from a layout looked
 * up by name and keeps its ViewHolder as the view tag. Recycled rows reuse that holder to bind the
 * icon, name and description of their YXPayType. A null list counts as empty.
 */
package im.yixin.paysdk.paygate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.yixin.gamesdk.inner.support.widget.YXViewHolder;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.paysdk.paygate.meta.YXPayType;

import java.util.List;

public class PayTypeAdapter extends BaseAdapter {

	private Context mContext;
	private List<YXPayType> mYXPayTypeList;

	public PayTypeAdapter(Context context, List<YXPayType> data) {
		mYXPayTypeList = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mYXPayTypeList != null ? mYXPayTypeList.size() : 0;
	}

	@Override
	public YXPayType getItem(int position) {
		// Positions at or past the end of the list, or any position on a null list, give null
		// instead of throwing.
		return (mYXPayTypeList != null && mYXPayTypeList.size() > position) ? mYXPayTypeList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0; the click listener uses the position with getItem instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and get a holder; recycled rows take the holder back from
		// their tag.
		if (convertView == null) {
			convertView = YXResUtil.inflateView(mContext, "yx_pay_gate_list_item");
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		YXPayType data = getItem(position);
		holder.bind(position, getCount(), data);
		return convertView;
	}

	/**
	 * 显示现在列表中, 每一个列表项指代的含义
	 */
	class ViewHolder extends YXViewHolder<YXPayType> {

		@YXViewID("yx_paygate_list_item_type_thumbnail")
		ImageView thumbnail;
		@YXViewID("yx_paygate_list_item_type_name")
		TextView name;
		@YXViewID("yx_paygate_list_item_type_detail")
		TextView detail;

		public ViewHolder(View root) {
			super(root);
		}

		@Override
		public void bind(int position, int count, YXPayType data) {
			// For null data the views are left as they are, so a recycled row keeps its previous
			// contents.
			if (data != null) {
				thumbnail.setImageResource(data.getIconRes(mContext));
				name.setText(data.getName());
				detail.setText(data.getDesc());
			}
		}
	}
}
