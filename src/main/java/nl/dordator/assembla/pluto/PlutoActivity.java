/*
 * Shows a pager of slides, read from a JSON string resource, until the user taps the finish
 * button. Tapping it stores the current version code and a done flag in private preferences.
 * showPluto reads both back and asks for the slides until they match, so each new version code
 * shows them once. The activity is also the pager's transformer, fading each page's background,
 * and its page-change handler hides the next button on the last page.
 */
package nl.dordator.assembla.pluto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class PlutoActivity extends FragmentActivity implements ViewPager.PageTransformer, ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final String TAG = PlutoActivity.class.getSimpleName();
    private static final String STATE = "state";
    private static final String VERSION = "version";
    private static final String ASSEMBLA_PLUTO = "assembla-pluto";

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pluto);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        PageIndicator circlePageIndicator = (PageIndicator) findViewById(R.id.circlePageIndicator);
        PagerAdapter pagerAdapter = new PlutoPagerAdapter(getSlides(new Gson(), getString(R.string.pluto_slides)), getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        circlePageIndicator.setViewPager(mViewPager);
        circlePageIndicator.setOnPageChangeListener(this);
        mViewPager.setPageTransformer(true, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page survives recreation under this literal key, which
        // onRestoreInstanceState must read back unchanged.
        outState.putInt("PlutoActivity.mViewPager.getCurrentItem()", mViewPager.getCurrentItem());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        int currentPage = savedState.getInt("PlutoActivity.mViewPager.getCurrentItem()");
        mViewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imageButton) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
        if (id == R.id.button) {
            try {
                SharedPreferences preferences = getSharedPreferences(ASSEMBLA_PLUTO, Context.MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before finish. If the package
                // lookup fails, nothing is stored, but the activity still closes.
                storePlutoState(preferences.edit(), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, true);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Not implemented
    }

    @Override
    public void onPageSelected(int i) {
        // Hides the next button on the last index (for example, index 3 of 4 pages) and shows it
        // on every other page.
        setVisibility(findViewById(R.id.imageButton), i != mViewPager.getAdapter().getCount() - 1);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Not implemented
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View view, float position) {
        // setAlpha needs API 11, so older devices skip the fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View background = view.findViewById(R.id.background);
            // Alpha falls linearly from 1 at the center to 0 one page away, so position -0.25
            // gives 0.75; pages further off are fully clear.
            if (position <= -1.0f || position >= 1.0f) {
                background.setAlpha(0.0f);
            } else if (position == 0.0f) {
                background.setAlpha(1.0f);
            } else {
                background.setAlpha(1.0f - Math.abs(position));
            }
        }
    }

    private void setVisibility(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private List<Page> getSlides(Gson gson, String string) {
        if (TextUtils.isEmpty(string)) {
            // An empty resource fails at launch instead of showing an empty pager.
            throw new RuntimeException("Empty JSON. Did you set the pluto_slides in pluto.xml?");
        }
        return gson.fromJson(string, new TypeToken<List<Page>>() {
        }.getType());
    }

    private void storePlutoState(SharedPreferences.Editor editor, int version, boolean state) {
        editor.putInt(VERSION, version);
        editor.putBoolean(STATE, state);
        editor.commit();
    }

    public static boolean showPluto(Context context) {
        boolean isVisible = true;

        try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            // Must name the same preferences file as ASSEMBLA_PLUTO does when storing.
            SharedPreferences preferences = context.getSharedPreferences("assembla-pluto", Context.MODE_PRIVATE);

            int storedVersion = preferences.getInt(VERSION, -1);
            boolean state = preferences.getBoolean(STATE, false);

            // For example, a stored version of 12 with state true and an installed version of 13
            // gives true, so the slides return after an update. A false state alone always shows
            // them.
            isVisible = !(version == storedVersion && state);
        } catch (PackageManager.NameNotFoundException e) {
            // If the version cannot be read, the slides are shown.
            e.printStackTrace();
        }

        return isVisible;
    }
}
