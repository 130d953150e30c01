/*
 * Renders one Page into the slide layout: a title, a description, a drawable named by the page and
 * a background color. The background comes either from the page's own color or, for an immersive
 * page, from a vibrant color picked from the image asynchronously, which also recolors both text
 * views. The finish button is shown only on the page the adapter marked last.
 */
package nl.dordator.assembla.pluto;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one slide. setPage must be called before the fragment is added; the page is kept in the
 * arguments, so a fragment that Android recreates shows it too.
 */
public class PlutoFragment extends Fragment {

    private static final String ARG_PAGE = "page";
    private Page mPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = (Page) getArguments().getSerializable(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pluto, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateTextView((TextView) view.findViewById(R.id.textViewTitle), mPage.getTitle());
        populateTextView((TextView) view.findViewById(R.id.textViewDescription), mPage.getDescription());
        // The image name is looked up among this package's drawables; an unknown name gives id 0.
        populateImageView((ImageView) view.findViewById(R.id.imageView), getResources().getIdentifier(mPage.getImageResource(), "drawable", view.getContext().getPackageName()));

        if (mPage.hasImmersiveBackground()) {
            // The drawable must be a BitmapDrawable for the palette step, and it is looked up by
            // the same name as above.
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(getResources().getIdentifier(mPage.getImageResource(), "drawable", view.getContext().getPackageName()))).getBitmap();
            setBackgroundColor(view, bitmap);
        } else {
            // Non-immersive pages set the page's color on the background child right away, and the
            // text colors stay as laid out.
            setBackgroundColor(view.findViewById(R.id.background), mPage.getBackgroundColor());
        }

        if (mPage.isLastPage()) {
            // The button is only ever made visible here, so it depends on the layout's initial
            // state.
            view.findViewById(R.id.button).setVisibility(View.VISIBLE);
        }
    }

    public void setPage(Page page) {
        // The field is set too, so the page is available before onCreate runs.
        mPage = page;
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_PAGE, page);
        setArguments(arguments);
    }

    /**
     * These helpers skip views the layout lacks, so a layout may omit any of them.
     */
    private void populateTextView(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void populateImageView(ImageView imageView, int resource) {
        if (imageView != null) {
            imageView.setImageResource(resource);
        }
    }

    private void setBackgroundColor(View view, int backgroundColor) {
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    private void setTextColor(TextView view, int color) {
        if (view != null) {
            view.setTextColor(color);
        }
    }

    private void setBackgroundColor(final View view, Bitmap bitmap) {
        // Colors arrive in a later callback, after onViewCreated returns. With no vibrant swatch,
        // the background and text keep their layout colors.
        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch swatch = palette.getVibrantSwatch();
                if (swatch != null) {
                    setBackgroundColor(view.findViewById(R.id.background), swatch.getRgb());
                    setTextColor((TextView) view.findViewById(R.id.textViewTitle), swatch.getTitleTextColor());
                    setTextColor((TextView) view.findViewById(R.id.textViewDescription), swatch.getBodyTextColor());
                }
            }
        });
    }
}
