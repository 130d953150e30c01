/*
 * Turns its children into tabs. Each child gets this as its click listener, and a click marks that
 * child selected, deselects the rest and then tells the listener. Selection can also be set from
 * code without a callback.
 */
package nl.caltarex.bevingmeter.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The tab bar. Each child is a tab; a tap selects it and tells the listener.
 */
public class Navigation extends LinearLayout implements View.OnClickListener {

    private OnNavigationListener mListener;
    /**
     * -1 means nothing is selected yet; getSelectedView then returns null, as getChildAt does for
     * an index out of range.
     */
    private int mSelectedIndex = -1;

    public Navigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Children exist only after inflation, so listeners are set here; children added later
            // are not wired.
            getChildAt(i).setOnClickListener(this);
        }
    }

    public void setOnNavigationListener(OnNavigationListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        setSelectedIndex(indexOfChild(view));
        // The selection is updated before the listener is told, so the listener can read
        // getSelectedIndex.
        if (mListener != null) {
            mListener.onNavigation();
        }
    }

    /**
     * Only marks the tab as selected; the listener is not told.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            // An index of -1, or one beyond the last child, leaves every tab unselected.
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public View getSelectedView() {
        return getChildAt(mSelectedIndex);
    }

    public interface OnNavigationListener {
        void onNavigation();
    }
}
