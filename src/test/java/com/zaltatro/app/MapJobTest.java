package com.zaltatro.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;

/** Job 39: the map of a place attached to a post. */
public class MapJobTest extends AppTest {

    @Test
    public void placeOfPostOpensMap() throws Exception {
        JSONObject post = server.store().get("wall", -1, 4);
        post.put("lat", 59.9386).put("long", 30.3141);
        signIn(1);
        WallMessageActivity wall = start(WallMessageActivity.class, new Intent().putExtra("post_id", 4L).putExtra("owner_id", -1L));
        waitFor("place", () -> shows(wall, wall.getString(R.string.place)));
        find(wall.getWindow().getDecorView(), wall.getString(R.string.place)).performClick();
        Intent open = nextStarted(wall);
        // The host has no Play services, so openMap hands the place to an app for geo: links.
        assertFalse(Helper.isGoogleMapsSupported());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("geo:59.9386,30.3141?q=59.9386,30.3141", open.getData().toString());

        // With Play services openMap starts the map screen with these extras.
        Intent i = new Intent(wall, GoogleMapsActivity.class).putExtra("com.zaltatro.app.only_show", true)
                .putExtra("com.zaltatro.app.latitude", "59.9386").putExtra("com.zaltatro.app.longitude", "30.3141");
        GoogleMapsActivity map = start(GoogleMapsActivity.class, i);
        assertTrue(shows(map, map.getString(R.string.label_attach_geo)));
        assertEquals(View.GONE, map.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(59.9386, map.geo_latitude, 1e-9);
        assertEquals(30.3141, map.geo_longitude, 1e-9);
        // The map fragment is there; without Play services it says so and never
        // hands over a map (onMapReady isn't called), so no marker is drawn here.
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        assertNotNull(fragment.getView());
        String label = map.getApplicationInfo().loadLabel(map.getPackageManager()).toString();
        assertEquals(java.util.List.of(map.getString(R.string.common_google_play_services_unsupported_text, label)), texts(fragment.getView()));
        assertNull(map.mMap);
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }
}
