/*
 * Creates one PlutoFragment per slide from a fixed list, marking the final Page as last so its
 * fragment shows the finish button.
 */
package nl.dordator.assembla.pluto;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PlutoPagerAdapter extends FragmentPagerAdapter {

    private List<Page> mPages;

    public PlutoPagerAdapter(List<Page> pages, FragmentManager fm) {
        super(fm);

        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {

        if (position >= mPages.size()) {
            throw new IllegalArgumentException("index to large");
        }

        PlutoFragment plutoFragment = new PlutoFragment();

        Page page = mPages.get(position);
        // The flag is set on the list's own Page object, so it stays set for later calls.
        // Positions at or past the list size throw.
        if (position == mPages.size() - 1) {
            page.setLastPage(true);
        }

        plutoFragment.setPage(page);

        return plutoFragment;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
