/*
 * A ListView subclass that adds no behavior; its four constructors only forward to ListView so the
 * layout can inflate it from XML and code can build it, and the four-argument form requires
 * Lollipop (API 21).
 */
package jp.zalsatia.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class ChannelContentListView extends ListView {
    public ChannelContentListView(Context context) {
        super(context);
    }

    public ChannelContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelContentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChannelContentListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
