/*
 * Extends ListView so that, after normal list handling, each touch event is also passed to the row
 * that last received ACTION_DOWN, letting that SlideView drag its panel. While that row's panel is
 * open, the event is also sent to a control inside the panel.
 */
package jp.zalsatia.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import jp.dalrezo.sdk.Logger;

public class SlideListView extends ListView {
    /**
     * Set by SlideView.dispatchTouchEvent on each ACTION_DOWN; static, so shared by every list,
     * and null until a row is first touched.
     */
    static SlideView current;

    public SlideListView(Context context) {
        super(context);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlideListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        if(current != null){
            current.touchEvent(event);
        }
        // selectedView picks the target: "channel" goes to rowChannel, "movie" to slidePlay, any
        // other value to neither.
        if (SlideView.slided) {
            if (current.selectedView.equals("channel")){
                current.floatingPanelLeft.findViewById(R.id.rowChannel).dispatchTouchEvent(event);
            }else if (current.selectedView.equals("movie")){
                current.floatingPanelLeft.findViewById(R.id.slidePlay).dispatchTouchEvent(event);
            }
        }
        Logger.d("debug: from slideListView" + event.getAction());
        return ret;
    }
}
