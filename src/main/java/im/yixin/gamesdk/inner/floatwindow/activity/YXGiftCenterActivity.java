/*
 * Lists the current game's gifts in a float window and acts on each gift's status. On each resume,
 * refreshData shows the list the data manager returns at once and replaces it when the fetch
 * reports success. Row buttons are labelled by status. GiftActionListener reads the gift again by
 * the button's tagged position and either shares it, fetches its code or shows the stored code. A
 * successful share or code fetch calls refreshData again, and tapping a row opens the gift's
 * detail screen.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowIntents;
import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.widget.EasyProgressDialog;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.gamesdk.util.YXResUtil;

import java.util.List;

@ComponentInfo(alias = "gift_center_activity", componentName = "float_windows")
public class YXGiftCenterActivity extends YXFloatWindowListViewActivity {

    static class ViewHolder {
        @YXViewID("yx_game_sdk_avatar")
        ImageView avatarView;

        @YXViewID("yx_game_sdk_ic_action")
        ImageView actionView;

        @YXViewID("yx_game_sdk_button_action")
        Button buttonActionView;

        @YXViewID("yx_game_sdk_text_line_1")
        TextView textLine1View;

        @YXViewID("yx_game_sdk_text_line_2")
        TextView textLine2View;
    }

    /**
     * Shown before a circle share and dismissed by both the share callback and the gift-code
     * callback.
     */
    private EasyProgressDialog mEasyProgressDialog;
    private List<Gift> mGifts;

    @Override
    public String getTitle() {
        return "礼包中心";
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mEasyProgressDialog = new EasyProgressDialog(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    /**
     * The list is drawn twice: right away with the fetch's synchronous return value, and again
     * from the callback if the fetch succeeds. A failed fetch leaves the first list in place.
     */
    private void refreshData() {
        this.mGifts = mDataManager.fetchGift(new YXGameCallbackListener<List<Gift>>() {

            @Override
            public void callback(int resultCode, List<Gift> gifts) {
                if (resultCode == YXGameStatusCode.SUCCESS) {
                    mGifts = gifts;
                    updateListView();
                }
            }
        });
        updateListView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The gift is read through the list view's adapter at the clicked position and passed to
        // the detail screen.
        Gift gift = (Gift) parent.getAdapter().getItem(position);
        YXFloatWindowIntents.openGiftDetailActivity(getContext(), gift);
    }

    @Override
    protected BaseAdapter configAdapter() {
        return new GiftsAdapter();
    }

    @Override
    protected String getEmptyText() {
        return "该游戏还没有礼包";
    }

    class GiftsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGifts == null ? 0 : mGifts.size();
        }

        @Override
        public Object getItem(int position) {
            return mGifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mGifts.get(position).hashCode();
        }

        private View inflateItemView() {
            return YXResUtil.inflateView(getContext(), "yx_game_sdk_float_gift_item");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their holder. That is why the button's selected and enabled
            // flags are reset below before the status switch.
            if (convertView == null) {
                convertView = inflateItemView();
                holder = new ViewHolder();
                YXResUtil.inflateView(holder, convertView);
                holder.buttonActionView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Gift gift = (Gift) getItem(position);
            // getGiftIcon is treated as a drawable resource name and resolved to an id through
            // YXResUtil.
            holder.avatarView.setImageResource(YXResUtil.getDrawableIdByName(getContext(),
                    gift.getGiftIcon()));
            holder.textLine1View.setText(gift.getName());
            holder.textLine2View.setText(gift.getDescription());

            int status = gift.getStatus();
            // Statuses other than 1 to 4 leave the button enabled, unselected and with its text
            // unchanged.
            holder.buttonActionView.setSelected(false);
            holder.buttonActionView.setEnabled(true);
            switch (status) {
                case 1:
                    holder.buttonActionView.setEnabled(false);
                    holder.buttonActionView.setText("已领完");
                    break;
                // Status 3 is a gift that can be claimed. A type-2 gift that has not been shared
                // shows "分享好友"; any other gift shows "领取".
                case 3:
                    // 礼包为朋友圈礼包，并且未分享，则显示分享
                    if ((gift.getType() == 2) && !gift.hasShared()) {
                        holder.buttonActionView.setText("分享好友");
                        break;
                    }
                    // 否则显示领取
                    else {
                        holder.buttonActionView.setText("领取");
                    }
                    break;
                case 2:
                    holder.buttonActionView.setSelected(true);
                    holder.buttonActionView.setText("查看礼包码");
                    break;
                case 4:
                    holder.buttonActionView.setEnabled(false);
                    holder.buttonActionView.setText("已过期");
                    break;
            }

            // A new listener is attached on each bind. It reads the row position from the tag set
            // on the next line, not from this closure.
            holder.buttonActionView.setOnClickListener(new GiftActionListener());
            holder.buttonActionView.setTag(position);

            return convertView;
        }
    }

    private class GiftActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A button without a tag does nothing.
            Integer position = (Integer) v.getTag();

            if (position != null) {
                // The gift is read from the adapter at click time, so the switch uses the status
                // of the list currently held.
                Gift gift = (Gift) getAdapter().getItem(position);
                int status = gift.getStatus();
                switch (status) {
                    case 3:
                        // 礼包为朋友圈礼包，并且未分享，则分享
                        if ((gift.getType() == 2) && !gift.hasShared()) {
                            mEasyProgressDialog.show();
                            String gameName = YXResUtil.getAppName(getContext());
                            // The share callback dismisses the dialog first, then refreshes the
                            // list and shows a toast only on success.
                            mDataManager.shareGiftToCircle(YXMetaInfo.giftMessage(gameName), gift,
                                    new YXGameCallbackListener<Boolean>() {

                                        @Override
                                        public void callback(int resultCode, Boolean success) {
                                            mEasyProgressDialog.dismiss();
                                            if (success) {
                                                refreshData();
                                                Toast.makeText(getContext(), "解锁成功，礼包已分享至朋友圈",
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getContext(), "解锁失败，请稍后再试",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                            trackEvent("game_SDK_GiftClicks_Share");
                            break;
                        }
                        // 否则领取
                        YXFloatWindowHelper.get().getGiftCodeDialog(getContext(), gift,
                                new YXGameCallbackListener<String>() {
                                    @Override
                                    public void callback(int resultCode, String codeOrErrorMsg) {
                                        mEasyProgressDialog.dismiss();
                                        // A code counts only if the result is SUCCESS and the
                                        // string is non-empty. Otherwise the string may hold an
                                        // error message, but the toast shows fixed text instead.
                                        if ((resultCode == YXGameStatusCode.SUCCESS)
                                                && !TextUtils.isEmpty(codeOrErrorMsg)) {
                                            refreshData();
                                            YXFloatWindowHelper.get().showGiftCodeDialog(
                                                    getContext(), codeOrErrorMsg, true);
                                        } else {
                                            Toast.makeText(getContext(), "获取礼包失败",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        trackEvent("game_SDK_GiftClicks_Fetch");
                        break;
                    // Status 2 shows the code already stored on the gift, with no request.
                    // Statuses 1 and 4 have no case, which matches their buttons being disabled.
                    case 2:
                        YXFloatWindowHelper.get()
                                .showGiftCodeDialog(getContext(), gift.getCode(), false);
                        trackEvent("game_SDK_GiftClicks_Query");
                        break;
                }
            }
        }
    }
}
