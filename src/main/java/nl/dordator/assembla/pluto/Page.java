package nl.dordator.assembla.pluto;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One onboarding slide, read by Gson from the pluto_slides JSON and kept in its fragment's
 * arguments.
 */
public class Page implements Serializable {

    private String title;
    private String description;

    /** The name of a drawable. */
    @SerializedName("image")
    private String imageResource;

    @SerializedName("immersive_background")
    private boolean immersiveBackground;

    /** A colour as Color.parseColor reads it, such as "#FF1565C0". */
    @SerializedName("background_color")
    private String backgroundColor;

    private boolean lastPage;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageResource() {
        return imageResource;
    }

    public boolean hasImmersiveBackground() {
        return immersiveBackground;
    }

    public int getBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
