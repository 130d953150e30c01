/*
 * Maps ad JSON onto one image URL field per screen density bucket and picks the URL for a given
 * display density. getAd returns null for null, empty or malformed JSON, and getUrl does the
 * selection.
 */
package nl.caltarex.bevingmeter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class Ad {

    @SerializedName("image0_75x") public String ldpi;
    @SerializedName("image1x") public String mdpi;
    @SerializedName("image1_5x") public String hdpi;
    @SerializedName("image2x") public String xhdpi;
    @SerializedName("image3x") public String xxhdpi;
    @SerializedName("image4x") public String xxxhdpi;

    /**
     * Takes the first bucket whose upper bound the density does not exceed: 2.625 gives xxhdpi and
     * 1.2 gives hdpi, while anything above 4 falls back to mdpi. The result is null when that key
     * was absent from the JSON.
     */
    public String getUrl(float density) {

        return  density <= 0.75 ? ldpi :    // ldpi
                density <= 1 ? mdpi :       // mdpi
                density <= 1.5 ? hdpi :     // hdpi
                density <= 2 ? xhdpi :      // xhdpi
                density <= 3 ? xxhdpi :     // xxhdpi
                density <= 4 ? xxxhdpi :    // xxxhdpi
                mdpi;                       // other
    }

    public static Ad getAd(String json) {
        Ad ad = null;

        try {
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                ad = gson.fromJson(json, Ad.class);
            }
        } catch (JsonSyntaxException e) {
            // Ignore
        }

        return ad;
    }


}
