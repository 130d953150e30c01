package nl.caltarex.bevingmeter.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab of the Navigation bar; its text is the tab's label.
 */
public class NavigationItem extends TextView {

    public NavigationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
