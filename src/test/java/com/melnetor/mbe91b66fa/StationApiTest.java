/*
 * Checks APIManager and ImageLoader against the station server. Text is parsed as JSON, and a
 * non-JSON or unreachable answer gives null. Images go from the placeholder to the downloaded
 * picture and then stay in memory until clearCache.
 */
package com.melnetor.mbe91b66fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

public class StationApiTest extends AppTestCase {

    @Before
    public void settings() {
        ConfigSingleton.getInstance().setParentContext(app);
    }

    /**
     * Gives the resource id the shown drawable came from, so any downloaded image reads as
     * something other than R.drawable.avatar.
     */
    private int placeholder(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void getDataFromServerParsesJsonOrGivesNull() throws Exception {
        station.air("Artist One - Song One");
        assertEquals("Artist One - Song One",
                APIManager.getDataFromServer("NowPlaying").getJSONObject("current_track").getString("title"));
        // The logo is image bytes, not JSON, so parsing fails and null comes back.
        assertNull(APIManager.getDataFromServer("logo.png"));

        station.stop();
        // Same page as above, now with the server down, also gives null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }

    @Test
    public void imageLoaderShowsPlaceholderThenImageAndKeepsIt() throws Exception {
        String logo = app.getString(R.string.logo_url);
        ImageLoader imageLoader = new ImageLoader();
        ImageView view = new ImageView(app);
        imageLoader.DisplayImage(logo, view, R.drawable.avatar);
        assertEquals(R.drawable.avatar, placeholder(view));
        advanceUntil(() -> placeholder(view) != R.drawable.avatar);

        // A recycled view that was given another URL before its image came keeps the new one.
        String artwork = app.getString(R.string.api_url) + "artwork/1.png";
        ImageView recycled = new ImageView(app);
        ImageView other = new ImageView(app);
        imageLoader.DisplayImage(artwork, recycled, R.drawable.avatar);
        // The empty URL replaces the pending artwork request on the recycled view.
        imageLoader.DisplayImage("", recycled, R.drawable.avatar);
        imageLoader.DisplayImage(artwork, other, R.drawable.avatar);
        // The same artwork finishing for the other view shows its download is done; one more
        // advance lets any late result land.
        advanceUntil(() -> placeholder(other) != R.drawable.avatar);
        advance(1);
        assertEquals(R.drawable.avatar, placeholder(recycled));

        // Kept in memory: shown with the station gone, until the cache is cleared.
        station.stop();
        ImageView again = new ImageView(app);
        imageLoader.DisplayImage(logo, again, R.drawable.avatar);
        // No advance here: the logo comes from memory straight away, though the server is stopped.
        assertNotEquals(R.drawable.avatar, placeholder(again));
        imageLoader.clearCache();
        imageLoader.DisplayImage(logo, again, R.drawable.avatar);
        advance(1);
        // With the cache cleared and the server down, the view keeps its placeholder.
        assertEquals(R.drawable.avatar, placeholder(again));
    }
}
