/*
 * Draws a drag handle, the pointer, centered at the top of the view, with an icon-and-label column
 * placed radius pixels to each side, and calls an icon's select listener when a drag that began on
 * the pointer is released over that icon. onSizeChanged places the pointer, onLayout centers each
 * icon on the pointer's center line, and onMeasure sizes the height to cover both. Touch events
 * drive state, which chooses what drawPointer paints, and selectedIndex indexes icons, left at 0
 * and right at 1.
 */
package com.zenvitec.buzzscreen.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.R;

public class Slider extends FrameLayout {

    /**
     * Painted at pointerBounds while idle; hitsPointer tests the bounds that this painting sets,
     * and its intrinsic size drives both the pointer rectangle and the measured height.
     */
    private Drawable pointer;
    private Drawable pointerDrag;
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    SliderIcon leftIcon;
    SliderIcon rightIcon;
    /**
     * Filled in onFinishInflate, after the children have been found.
     */
    private SliderIcon[] icons = new SliderIcon[2];

    private Rect pointerBounds;
    private int pointerCenterX;
    private int pointerCenterY;

    private float touchX;
    private float touchY;
    /**
     * Icon last reported by updateSelection, or -1 for none; reset on release.
     */
    private int selectedIndex = -1;

    TextView leftText;
    TextView rightText;

    /**
     * Idle = 0, Dragging = 1, Over an icon = 2
     */
    private int state = 0;

    private int defaultWidth = 0;

    /**
     * Horizontal pixel distance from the pointer's center to each icon's center, from sl_radius
     * with a default of 0.
     */
    private int radius;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        setClipChildren(false);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.slider, this);

        leftLayout = findViewById(R.id.slider_left_layout);
        leftIcon = findViewById(R.id.slider_left_icon);
        leftText = findViewById(R.id.slider_left_text);

        rightLayout = findViewById(R.id.slider_right_layout);
        rightIcon = findViewById(R.id.slider_right_icon);
        rightText = findViewById(R.id.slider_right_text);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Slider, 0, 0);

            pointer = typedArray.getDrawable(R.styleable.Slider_sl_pointer);
            pointerDrag = typedArray.getDrawable(R.styleable.Slider_sl_pointer_drag);
            radius = typedArray.getDimensionPixelSize(R.styleable.Slider_sl_radius, 0);
            leftIcon.setImageDrawable(typedArray.getDrawable(R.styleable.Slider_sl_left_icon));
            rightIcon.setImageDrawable(typedArray.getDrawable(R.styleable.Slider_sl_right_icon));

            float defaultFontSize = 14;
            // Falls back to 14sp converted to pixels, for example 28 px at a scaled density of 2,
            // which is why setTextSize below is given PX.
            int textSize = typedArray.getDimensionPixelSize(R.styleable.Slider_sl_text_size,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultFontSize, context.getResources().getDisplayMetrics()));
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            typedArray.recycle();
        }

        defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        // State 0 paints the resting pointer, 1 paints pointerDrag under the finger, and 2 paints
        // no pointer at all.
        switch (state) {
            case 0:
                pointer.setBounds(pointerBounds);
                pointer.draw(canvas);
                break;
            case 1:
                // Centers on touchX, then clamps inside the view: with width 300 and a 60 px
                // drawable, touchX 20 gives left -10, clamped to 0; touchX 290 gives 260, whose
                // right edge 320 overflows, so left becomes 240.
                int left = (int) (touchX - pointerDrag.getIntrinsicWidth() / 2);
                if (left < 0) {
                    left = 0;
                } else if (left + pointerDrag.getIntrinsicWidth() > getWidth()) {
                    left = getWidth() - pointerDrag.getIntrinsicWidth();
                }
                int top = pointerCenterY - pointerDrag.getIntrinsicHeight() / 2;
                pointerDrag.setBounds(left, top, left + pointerDrag.getIntrinsicWidth(), top + pointerDrag.getIntrinsicHeight());
                pointerDrag.draw(canvas);
                break;
            case 2:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icons[0] = leftIcon;
        icons[1] = rightIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each icon is centered on the pointer's center line, so its column reaches its height
        // minus half its icon below that line: an 80 px pointer gives 40, a 100 px column with a
        // 60 px icon gives 70, for a height of 110.
        int pointerRadius = pointer.getIntrinsicHeight() / 2;
        int iconRadius = Math.max(leftLayout.getMeasuredHeight() - (leftIcon.getMeasuredHeight() / 2),
                                  rightLayout.getMeasuredHeight() - (rightIcon.getMeasuredHeight() / 2));
        int height = pointerRadius + iconRadius;

        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // pointerCenterX and pointerCenterY come from onSizeChanged, which runs before onLayout in
        // the same layout pass. With pointerCenterX 150, radius 100 and a 60 px icon, the left
        // column starts at 20 and the right one at 220; each is as wide as its icon and as tall as
        // icon plus label plus the label's top margin.
        int internalLeft = pointerCenterX - radius - leftIcon.getMeasuredWidth() / 2;
        int internalTop = pointerCenterY - leftIcon.getMeasuredHeight() / 2;
        int internalBottom = internalTop + leftIcon.getMeasuredHeight() + leftText.getMeasuredHeight()
                + ((LinearLayout.LayoutParams) leftText.getLayoutParams()).topMargin;
        leftLayout.layout(internalLeft, internalTop, internalLeft + leftIcon.getMeasuredWidth(), internalBottom);

        internalLeft = pointerCenterX + radius - rightIcon.getMeasuredWidth() / 2;
        internalTop = pointerCenterY - rightIcon.getMeasuredHeight() / 2;
        internalBottom = internalTop + rightIcon.getMeasuredHeight() + rightText.getMeasuredHeight()
                + ((LinearLayout.LayoutParams) rightText.getLayoutParams()).topMargin;
        rightLayout.layout(internalLeft, internalTop, internalLeft + rightIcon.getMeasuredWidth(), internalBottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Width 300 and an 80x80 pointer give bounds 110..190 by 0..80 and a center of (150, 40).
        int left = (w - pointer.getIntrinsicWidth()) / 2;
        int top = 0;
        int right = left + pointer.getIntrinsicWidth();
        int bottom = top + pointer.getIntrinsicHeight();
        pointerBounds = new Rect(left, top, right, bottom);
        pointerCenterY = pointerBounds.centerY();
        pointerCenterX = pointerBounds.centerX();
    }

    private boolean hitsPointer(int x, int y) {
        // These are the drawable's own bounds, set only by drawPointer's idle branch, so a press
        // is recognized once the idle pointer has been drawn.
        return pointer.getBounds().contains(x, y);
    }

    private void onPress(int x, int y) {
        for (SliderIcon icon : icons) {
            icon.enable();
        }
        state = 1;
        invalidate();
    }

    private void onDrag(int x, int y) {
        for (int i = 0; i < icons.length; i++) {
            // The extra reach is half the pointer width. A true result, meaning the finger is on
            // the icon or just leaving it, sets state 2, deselects the other icon and stops the
            // loop. Trace: moving onto the right icon, left returns false, then right returns true
            // and selectedIndex becomes 1; the next move off it returns true once more while it
            // deselects, and the move after that returns to state 1.
            if (icons[i].updateSelection(x, y, pointerBounds.width() / 2)) {
                state = 2;
                if (selectedIndex > -1 && selectedIndex != i) {
                    icons[selectedIndex].deselect();
                }
                selectedIndex = i;
                invalidate();
                break;
            }
            state = 1;
            invalidate();
        }
    }

    private void onRelease(int x, int y) {
        // An icon fires only if its own selected flag is still set, so leaving an icon before
        // lifting fires nothing.
        for (SliderIcon icon : icons) {
            icon.release();
        }
        selectedIndex = -1;
        state = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        touchX = event.getX();
        touchY = event.getY();
        // Keeps x just inside the outer edges of the two columns, so dragging cannot run past the
        // icons.
        if (touchX < leftLayout.getLeft()) {
            touchX = leftLayout.getLeft() + 1;
        } else if (touchX > rightLayout.getRight()) {
            touchX = rightLayout.getRight() - 1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down that misses the pointer means this view receives no
                // further events of that gesture.
                if (hitsPointer((int) touchX, (int) touchY)) {
                    onPress((int) touchX, (int) touchY);
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onDrag((int) touchX, (int) touchY);
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // Tests the final point once more, so lifting over an icon selects it even without
                // a move event there.
                onDrag((int) touchX, (int) touchY);
                onRelease((int) touchX, (int) touchY);
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture fires nothing: the selection is dropped before the release.
                if (selectedIndex > -1) {
                    icons[selectedIndex].deselect();
                }
                onRelease((int) touchX, (int) touchY);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Called from SliderIcon.release when the finger lifts over the left icon.
     */
    public void setLeftOnSelectListener(SliderIcon.OnSelectListener onSelectListener) {
        leftIcon.setOnSelectListener(onSelectListener);
    }

    public void setRightOnSelectListener(SliderIcon.OnSelectListener onSelectListener) {
        rightIcon.setOnSelectListener(onSelectListener);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setLeftIcon(Drawable drawable) {
        leftIcon.setImageDrawable(drawable);
    }

    public void setRightIcon(Drawable drawable) {
        rightIcon.setImageDrawable(drawable);
    }
}
