/*
 * A RelativeLayout sized to the full display width that lays out one channel's banner, icon, title
 * and description from views handed in by the caller. init records the display width and gives the
 * panel that width with wrap-content height. Each setter detaches both the view it replaces and
 * the new view from any parent, styles the new view and adds it at a fixed child index. The
 * setters must be called in the order main image, icon, title, description. Each one positions its
 * view against the id of a view set before it and adds at an index that needs the earlier children
 * present.
 */
package jp.zalsatia.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChannelPanel extends RelativeLayout {

    private TextView channelDescription;
    private ImageView channelIconImage;
    private TextView channelTitle;
    private ImageView mainImage;
    /**
     * Display width in pixels, read once in init; the banner size and the text widths below are
     * all derived from it.
     */
    public int displayWidth;
    static boolean parentScrolling = false;

    /**
     * Every constructor ends in init, so displayWidth is set before any setter can run.
     */
    public ChannelPanel(Context context) {
        super(context);

        init();
    }

    public ChannelPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ChannelPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChannelPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();

    }

    private void init() {
        // getSize reports the usable display area in pixels, which can leave out system
        // decorations such as the navigation bar.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);

        displayWidth = point.x;

        LayoutParams params = new LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


    }

    public void setMainImage(ImageView mainImage) {

        // A view can have only one parent, so the old view and the incoming one are both detached
        // before addView, which would otherwise throw IllegalStateException. The other setters
        // repeat this pattern.
        if (this.mainImage != null && this.mainImage.getParent() != null) {
            ((ViewGroup) this.mainImage.getParent()).removeView(this.mainImage);
        }

        if (mainImage.getParent() != null) {
            ((ViewGroup) mainImage.getParent()).removeView(mainImage);
        }

        this.mainImage = mainImage;
        this.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The banner keeps a 1920:840 ratio. On a 1080 px wide display it is 1080 * 840 / 1920 =
        // 472 px tall, with the half pixel dropped by integer division.
        int displayHeight = displayWidth * 840 / 1920;

        LayoutParams params = new LayoutParams(displayWidth, displayHeight);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);


        // A fresh id is generated because the icon and the title refer to it in their BELOW rules.
        this.mainImage.setId(View.generateViewId());

        addView(this.mainImage, 0, params);

    }


    public void setChannelIconImage(ImageView channelIconImage) {
        if (this.channelIconImage != null && this.channelIconImage.getParent() != null) {
            ((ViewGroup) this.channelIconImage.getParent()).removeView(this.channelIconImage);
        }

        if (channelIconImage.getParent() != null) {
            ((ViewGroup) channelIconImage.getParent()).removeView(channelIconImage);
        }

        this.channelIconImage = channelIconImage;
        this.channelIconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);


        // A 180 px square in raw pixels, not dp. The padding of 60, 30, 30 and 15 leaves a 90 by
        // 135 px area for the image.
        LayoutParams params = new LayoutParams(180, 180);

        params.addRule(RelativeLayout.BELOW, mainImage.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        channelIconImage.setPadding(60, 30, 30, 15);
        this.channelIconImage.setId(View.generateViewId());


        addView(this.channelIconImage, 1, params);

    }


    public void setChannelTitle(TextView channelTitle) {
        if (this.channelTitle != null && this.channelTitle.getParent() != null) {
            ((ViewGroup) this.channelTitle.getParent()).removeView(this.channelTitle);
        }

        if (channelTitle.getParent() != null) {
            ((ViewGroup) channelTitle.getParent()).removeView(channelTitle);
        }

        this.channelTitle = channelTitle;
        // The width is the display width less 160 px, for example 920 px on a 1080 px display, and
        // the height is fixed at 105 px.
        LayoutParams params = new LayoutParams(displayWidth - 150 - 10, 105);
        params.addRule(RelativeLayout.BELOW, mainImage.getId());
        params.addRule(RelativeLayout.RIGHT_OF, channelIconImage.getId());
        this.channelTitle.setEllipsize(TextUtils.TruncateAt.END);
        // setSingleLine with END ellipsizing cuts a long title to one line ending in an ellipsis;
        // setTextSize with one argument uses sp.
        this.channelTitle.setSingleLine();
        this.channelTitle.setTextSize(13);
        this.channelTitle.setGravity(Gravity.BOTTOM);
        this.channelTitle.setId(View.generateViewId());
        this.channelTitle.setPadding(20, 0, 0, 5);

        addView(this.channelTitle, 2, params);

    }


    public void setChannelDescription(TextView channelDescription) {
        if (this.channelDescription != null && this.channelDescription.getParent() != null) {
            ((ViewGroup) this.channelDescription.getParent()).removeView(this.channelDescription);
        }

        if (channelDescription.getParent() != null) {
            ((ViewGroup) channelDescription.getParent()).removeView(channelDescription);
        }

        this.channelDescription = channelDescription;
        LayoutParams params = new LayoutParams(displayWidth - 150 - 10, 55);
        // Stacks under the title at the same width, so the 105 px title and this 55 px row give
        // 160 px of text beside the 180 px icon.
        params.addRule(RelativeLayout.BELOW, channelTitle.getId());
        params.addRule(RelativeLayout.RIGHT_OF, channelIconImage.getId());
        this.channelDescription.setEllipsize(TextUtils.TruncateAt.END);
        this.channelDescription.setSingleLine();
        this.channelDescription.setTextSize(10);

        this.channelDescription.setGravity(Gravity.TOP);

        this.channelDescription.setId(View.generateViewId());
        this.channelDescription.setPadding(20, 5, 0, 5);

        addView(this.channelDescription, 3, params);

    }

}
