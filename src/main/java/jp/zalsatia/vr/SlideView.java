/*
 * Builds a screen-wide list row that stacks a main image under a left panel, which starts one
 * screen width to the left, off screen. On ACTION_DOWN the row registers itself as
 * SlideListView.current, and the list then feeds it the rest of the gesture through touchEvent.
 * Moves drag the panel by the finger's horizontal travel, and release snaps it open or closed with
 * a short animation. currentPanel holds the panel while it is open, and the shared static flags
 * tell the list whether to forward taps into the panel.
 */
package jp.zalsatia.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SlideView extends FrameLayout {
    private ImageView mainImage;
    public RelativeLayout floatingPanelLeft;
    private RelativeLayout currentPanel;
    private int displayWidth;

    private int slidingCount;
    private float touchStartX;
    private float touchStartY;

    public String selectedView;

    /**
     * Static, so both flags are shared by all rows. Every ACTION_DOWN on any row resets them;
     * slided then tells whether that row's panel is open.
     */
    public static boolean slided;
    public static boolean sliding;

    private ImageView menuSlideGuide;
    private final Handler handler = new Handler();

    public SlideView(Context context) {
        super(context);
        slidingCount = 0;
        touchStartX = 0.0f;
        touchStartY = 0.0f;
        selectedView = "";
        init();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slidingCount = 0;
        touchStartX = 0.0f;
        touchStartY = 0.0f;
        selectedView = "";
        init();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slidingCount = 0;
        touchStartX = 0.0f;
        touchStartY = 0.0f;
        selectedView = "";
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        slidingCount = 0;
        touchStartX = 0.0f;
        touchStartY = 0.0f;
        selectedView = "";
        init();
    }

    private void init(){
        //画面幅を取得
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        displayWidth = (int)point.x;
        // Width is the full screen width; height wraps the children added later.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    public void setFloatingPanelLeft(RelativeLayout floatingPanelLeft) {
        // A view can have only one parent, so the old panel leaves this row and the new one leaves
        // any earlier parent before being added.
        if (this.floatingPanelLeft != null && this.floatingPanelLeft.getParent() != null) {
            ((ViewGroup) this.floatingPanelLeft.getParent()).removeView(this.floatingPanelLeft);
        }
        if (floatingPanelLeft.getParent() != null) {
            ((ViewGroup) floatingPanelLeft.getParent()).removeView(floatingPanelLeft);
        }
        // Height keeps a 1035:2160 ratio to the width; on a 1080 px screen, 1080 * 1035 / 2160 =
        // 517 after integer division.
        int height = displayWidth * 1035 / 2160;
        floatingPanelLeft.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, height));
        this.floatingPanelLeft = floatingPanelLeft;
        addView(this.floatingPanelLeft);
        // Starts fully off screen to the left; a translation of 0 means open.
        this.floatingPanelLeft.setTranslationX(-displayWidth);
    }

    public void setMainImage(ImageView mainImage) {
        if (this.mainImage != null && this.mainImage.getParent() != null) {
            ((ViewGroup) this.mainImage.getParent()).removeView(this.mainImage);
        }
        if (mainImage.getParent() != null) {
            ((ViewGroup) mainImage.getParent()).removeView(mainImage);
        }
        int height = displayWidth * 1035 / 2160;
        this.mainImage = mainImage;
        this.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(displayWidth, height);
        // Index 0 puts the image first among the children, so it is drawn beneath the panel.
        addView(this.mainImage, 0, rlp);
    }

    public void setMenuSlideGuide(ImageView menuSlideGuide) {
        this.menuSlideGuide = menuSlideGuide;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children still get every event, but returning false leaves ACTION_DOWN unclaimed, so the
        // ListView handles the rest of the gesture and SlideListView passes it back through
        // touchEvent.
        super.dispatchTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SlideListView.current = this;
                touchStartX = event.getX();
                touchStartY = event.getY();
                // oldPosX starts at the touch point so the first move is measured from here.
                oldPosX = event.getX();
                slidingCount = 0;
                sliding = false;
                slided = currentPanel != null;
                break;
        }
        return false;
    }

    //リストビューから位置情報などを渡す
    void touchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                moveToFinalPosition();
                break;
            case MotionEvent.ACTION_MOVE:
                slidingCount++;
                // Checked only on the tenth move event: sliding is set if by then the finger has
                // moved more than 20 px from the start along either axis; later moves never set
                // it.
                if (slidingCount==10 && (Math.abs(touchStartX - event.getX()) > 20 || Math.abs(touchStartY - event.getY()) > 20)) {
                    sliding =true;
                }
                moveDescriptionPanel(event.getX());
            default:
                break;
        }
    }

    private float oldPosX;
    private void moveDescriptionPanel(float x){
        // Positive diffX is a leftward move. While open, rightward moves are ignored and oldPosX
        // stays put. Example: closed panel at -1080, finger from 100 to 150 gives diffX -50 and
        // moves the panel to -1030.
        float diffX = oldPosX - x;
        if (slided && diffX < 0) {

        }else{
            if (floatingPanelLeft != null) {
                floatingPanelLeft.setTranslationX(floatingPanelLeft.getTranslationX() - diffX);
                // menuSlideGuide has to be set before a drag, since it is hidden on every accepted
                // move.
                menuSlideGuide.setVisibility(INVISIBLE);
            }
            oldPosX = x;
        }
    }

    /**
     * Halfway rule, on a 1080 px screen the line is -540: an open panel dragged left past it
     * closes, otherwise it returns to 0; a closed panel dragged right past it opens and becomes
     * currentPanel, otherwise it returns to -1080.
     */
    private void moveToFinalPosition() {
        if(currentPanel != null){
            if(floatingPanelLeft.getTranslationX() <  -displayWidth / 2){
                moveTo(floatingPanelLeft, -displayWidth, true);
                menuSlideGuide.setVisibility(VISIBLE);
                currentPanel = null;
                slided = false;
            }else {
                moveTo(floatingPanelLeft, 0, false);
                slided = true;
            }
        }else{
            if(floatingPanelLeft != null && floatingPanelLeft.getTranslationX() > -displayWidth / 2){
                moveTo(floatingPanelLeft, 0, false);
                slided = true;
                currentPanel = floatingPanelLeft;
            }else if(floatingPanelLeft != null){
                moveTo(floatingPanelLeft, -displayWidth, false);
                menuSlideGuide.setVisibility(VISIBLE);
                slided = false;
            }
        }
    }

    private void moveTo(final View view, final float finalPos, final boolean reset){
        // The distance is split into ten equal steps, one every 16 ms, about 160 ms in all; from
        // -540 to 0 each step is 54. Each step is truncated to an int, and the final frame sets
        // finalPos exactly.
        final float step = (finalPos - view.getTranslationX()) / 10;
        final boolean[] end_flg = new boolean[1];
        end_flg[0] = false;
        // One-element array so the anonymous Runnable can update the counter, as it can only
        // capture final locals.
        final int[] count = {0};
        // A new move ends the one still running, so the panel ends where the latest move puts it.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable(){
            public void run(){
                if(count[0] < 10 && !(Math.abs(finalPos - view.getTranslationX()) < step)) {
                    view.setTranslationX((int) (view.getTranslationX() + step));
                    count[0]++;
                    handler.postDelayed(this, 16);
                }else{
                    view.setTranslationX((int) finalPos);
                    // With reset, the panel is left at -displayWidth, off screen, once the move
                    // ends.
                    if(reset && view==floatingPanelLeft){
                        view.setTranslationX(-displayWidth);
                    }
                }
            }
        });
    }


}
