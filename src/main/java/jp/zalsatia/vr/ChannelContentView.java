/*
 * Builds a channel card in code: a full-width image on top and, below it, a black info panel with
 * a key icon in the top-right corner and four stacked text labels. init fixes the width to the
 * display width, and both builders use that width. setMainImage must run before setChannelInfo,
 * because the panel is placed BELOW the image's generated id; calling setChannelInfo first fails
 * on the null mainImage. Each builder detaches the views from its previous call before creating
 * new ones, and callers fill in the labels through the getters.
 */
package jp.zalsatia.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChannelContentView extends RelativeLayout {
    /**
     * Display width in pixels, read once in init; the image, the panel and the whole view all use
     * it as their width.
     */
    private int displayWidth;

    private ImageView mainImage;
    private RelativeLayout channelInfoView;

    private TextView titleLabel, descriptionLabel, pvLabel, passcodeInfo;
    private ImageView passcodeIconImage;

    public ChannelContentView(Context context) {
        super(context);
        init();

    }

    public ChannelContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ChannelContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChannelContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * The width comes from the default display rather than from the parent, so the card is as wide
     * as the screen. The params are LinearLayout ones with wrapped height, so they suit a
     * LinearLayout parent.
     */
    private void init() {
        //横幅設定
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                displayWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        this.setLayoutParams(lp);

    }

    /**
     * Only calls super; nothing extra happens on attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * インスタンスにセットした画像に応じたレイアウトに変更
     * 必ずchannelInfo作成前に呼び出すこと
     *
     * @param mainImage
     */
    public void setMainImage(ImageView mainImage) {
        //既存のImageViewがあれば親から外す
        if (this.mainImage != null && this.mainImage.getParent() != null) {
            ((ViewGroup) this.mainImage.getParent()).removeView(this.mainImage);
        }
        // A view may have only one parent, and addView throws IllegalStateException otherwise, so
        // the new image is detached from any current parent first.
        if (mainImage.getParent() != null) {
            ((ViewGroup) mainImage.getParent()).removeView(mainImage);
        }

        //画面サイズと画像サイズの比率計算、幅を画面にあわせ高さを算出
        int displayHeight = displayWidth * 1080 / 1920;

        this.mainImage = mainImage;
        // CENTER_CROP fills the whole box and crops whatever part of the image falls outside it.
        this.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //ImageViewにIdを紐付け
        this.mainImage.setId(View.generateViewId());

        // The image box is displayWidth by displayHeight, a 1920:1080 ratio. Multiplying before
        // dividing keeps integer math from turning 1080 / 1920 into 0, and a 1080-pixel width
        // gives 1080 * 1080 / 1920 = 607.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                displayWidth,
                displayHeight
        );
        // Index 0 keeps the image as the first child. setChannelInfo inserts the panel at index 1,
        // which addView accepts only when at least one child is already present.
        this.addView(this.mainImage, 0, lp);

    }

    /**
     * チャンネル情報を生成し、mainImageの下に配置
     */
    public void setChannelInfo() {
        //既存のViewがあれば親から外す
        if (channelInfoView != null && channelInfoView.getParent() != null) {
            ((ViewGroup) channelInfoView.getParent()).removeView(channelInfoView);
        }

        // A new panel is built on every call, as wide as the display with wrapped height, and
        // placed BELOW the image by its id.
        channelInfoView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                displayWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.addRule(RelativeLayout.BELOW, this.mainImage.getId());
        channelInfoView.setBackgroundColor(Color.BLACK);
        // Padding is in pixels: 10 above the labels and 20 below them.
        channelInfoView.setPadding(0, 10, 0, 20);

        this.addView(channelInfoView, 1, lp);


        /**
         * パスコードアイコン表示
         */
        //既存のImageViewがあれば親から外す
        if (passcodeIconImage != null && passcodeIconImage.getParent() != null) {
            ((ViewGroup) passcodeIconImage.getParent()).removeView(passcodeIconImage);
        }
        // The key icon is 120 by 120 pixels with 40 pixels of padding on each side, so the
        // drawable is drawn in a 40-pixel-wide area.
        passcodeIconImage = new ImageView(getContext());
        passcodeIconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        passcodeIconImage.setPadding(40, 0, 40, 0);
        RelativeLayout.LayoutParams passcodeIcon = new RelativeLayout.LayoutParams(
                120,
                120);

        // Pinned to the panel's top-right corner with a 30-pixel end margin; the title and
        // description refer to its id in their LEFT_OF rules.
        passcodeIcon.addRule(ALIGN_PARENT_TOP);
        passcodeIcon.addRule(ALIGN_PARENT_RIGHT);
        passcodeIcon.setMarginEnd(30);
        passcodeIconImage.setLayoutParams(passcodeIcon);
        //ImageViewにIdを紐付け
        passcodeIconImage.setId(View.generateViewId());
        // The key drawable is set on every call; callers reach the icon through
        // getPasscodeIconImage to change it.
        passcodeIconImage.setImageResource(R.drawable.key);


        channelInfoView.addView(passcodeIconImage);

        //既存のViewがあれば親から外す
        if (titleLabel != null && titleLabel.getParent() != null) {
            ((ViewGroup) titleLabel.getParent()).removeView(titleLabel);
        }

        /**
         * TITLE LABEL
         */
        titleLabel = new TextView(getContext());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // LEFT_OF keeps the title from running under the key icon.
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.LEFT_OF, passcodeIconImage.getId());
        titleLabel.setLayoutParams(titleParams);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setTextColor(Color.WHITE);
        // Long titles stop at two lines with an ellipsis at the end; the size of 15 is in sp, the
        // default unit of setTextSize(float).
        titleLabel.setMaxLines(2);
        titleLabel.setTextSize(15);
        titleLabel.setId(View.generateViewId());
        titleLabel.setPadding(40, 0, 50, 0);
        this.channelInfoView.addView(titleLabel);

        /**
         * DESCRIPTION LABEL
         */

        if (descriptionLabel != null && descriptionLabel.getParent() != null) {
            ((ViewGroup) descriptionLabel.getParent()).removeView(descriptionLabel);
        }
        descriptionLabel = new TextView(getContext());
        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same column as the title: directly below it and left of the key icon.
        descriptionParams.addRule(RelativeLayout.BELOW, titleLabel.getId());
        descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        descriptionParams.addRule(RelativeLayout.LEFT_OF, passcodeIconImage.getId());
        descriptionLabel.setLayoutParams(descriptionParams);
        descriptionLabel.setEllipsize(TextUtils.TruncateAt.END);
        descriptionLabel.setTextColor(Color.WHITE);
        descriptionLabel.setMaxLines(2);
        descriptionLabel.setTextSize(10);
        descriptionLabel.setId(View.generateViewId());
        descriptionLabel.setPadding(40, 0, 50, 0);
        this.channelInfoView.addView(descriptionLabel);

        /**
         * PV LABEL
         */
        if (pvLabel != null && pvLabel.getParent() != null) {
            ((ViewGroup) pvLabel.getParent()).removeView(pvLabel);
        }
        pvLabel = new TextView(getContext());
        RelativeLayout.LayoutParams pvParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Unlike the labels above, no LEFT_OF rule applies here, so this label and the passcode
        // info below it may span the full panel width.
        pvParams.addRule(RelativeLayout.BELOW, descriptionLabel.getId());
        pvLabel.setLayoutParams(pvParams);
        pvLabel.setEllipsize(TextUtils.TruncateAt.END);
        pvLabel.setTextColor(Color.WHITE);
        pvLabel.setMaxLines(2);
        pvLabel.setTextSize(10);
        pvLabel.setId(View.generateViewId());
        // A top padding of 20 pixels separates the lower two labels from the description.
        pvLabel.setPadding(40, 20, 50, 0);
        this.channelInfoView.addView(pvLabel);

        /**
         * パスコード表示
         */
        if (passcodeInfo != null && passcodeInfo.getParent() != null) {
            ((ViewGroup) passcodeInfo.getParent()).removeView(passcodeInfo);
        }

        passcodeInfo = new TextView(getContext());
        RelativeLayout.LayoutParams passcodeInfoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Placed below the pv label, which makes it the lowest of the four labels.
        passcodeInfoParams.addRule(RelativeLayout.BELOW, pvLabel.getId());
        passcodeInfo.setLayoutParams(passcodeInfoParams);
        passcodeInfo.setEllipsize(TextUtils.TruncateAt.END);
        passcodeInfo.setTextColor(Color.WHITE);
        passcodeInfo.setMaxLines(2);
        passcodeInfo.setTextSize(10);
        passcodeInfo.setId(View.generateViewId());
        passcodeInfo.setPadding(40, 20, 50, 0);
        this.channelInfoView.addView(passcodeInfo);

    }

    /**
     * getter
     */
    public TextView getTitleLabel() {
        // Each getter returns null until setChannelInfo has run; after a repeated call it returns
        // the newest view, not one a caller held before.
        return this.titleLabel;
    }

    public TextView getDescriptionLabel() {
        return this.descriptionLabel;
    }

    public TextView getPvLabel() {
        return this.pvLabel;
    }

    public TextView getPasscodeInfo() {
        return this.passcodeInfo;
    }

    public ImageView getPasscodeIconImage() {
        return this.passcodeIconImage;
    }


}
