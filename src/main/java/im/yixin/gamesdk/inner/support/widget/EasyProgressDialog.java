package im.yixin.gamesdk.inner.support.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate "please wait" dialog shown while a request of a float window page runs.
 */
public class EasyProgressDialog extends ProgressDialog {

    public EasyProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setMessage("请稍候…");
        setCanceledOnTouchOutside(false);
    }

    /**
     * A finishing activity has no window left to show the dialog in.
     */
    @Override
    public void show() {
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        super.show();
    }
}
