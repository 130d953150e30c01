/*
 * Hides the bottom navigation while the soft keyboard is shown, judging this from layout heights
 * on every global layout pass. While the keyboard is up, the child with id navigation is made
 * invisible and the container child's bottom margin drops to zero. Both are restored when the
 * keyboard goes away.
 */
package nl.caltarex.bevingmeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class FrameLayout extends android.widget.FrameLayout {

    private int mDecorationHeight;

    public FrameLayout(Context context) {
        super(context);
        init();
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The system bar heights are read once, at construction; a system dimension that is
        // missing counts as 0.
        mDecorationHeight = getHeight("status_bar_height") + getHeight("navigation_bar_height");
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                toggleNavigation();
            }
        });
    }

    private int getHeight(String element) {
        int resourceId = getResources().getIdentifier(element, "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private void toggleNavigation() {
        View navigationBar = findViewById(R.id.navigation);
        View container = findViewById(R.id.container);
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        int bottomMargin = params.bottomMargin;
        // For example, a root of 1920, this view at 1000 and bars of 189 give a difference of 920,
        // which is above 189, so the keyboard counts as visible. Both children must exist, and the
        // container's params must be FrameLayout params.
        int heightDiff = getRootView().getHeight() - getHeight();
        if (heightDiff > mDecorationHeight) {
            // keyboard visible: hide navigation
            navigationBar.setVisibility(View.INVISIBLE);
            params.bottomMargin = 0;
        } else {
            navigationBar.setVisibility(View.VISIBLE);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.container_bottom_margin);
        }
        // setLayoutParams lays the view out again, which runs this again: only a change is set.
        if (params.bottomMargin != bottomMargin) {
            container.setLayoutParams(params);
        }
    }



}
