package com.zaltatro.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 29: the gifts a user received, opened from the profile, with their senders. */
public class GiftsJobTest extends AppTest {
    @Test
    public void ownGiftsShowSenderMessageAndPrivacyAndOpenTheSender() {
        signIn(1);
        Intent i = new Intent().putExtra("com.zaltatro.app.user_id", 1L);
        GiftsActivity a = start(GiftsActivity.class, i);
        waitFor("gifts", () -> shows(a, "For the best photographer") && shows(a, "Boris Ivanov") && shows(a, "Clara Smirnova"));
        // Newest first; Clara's gift is private: its owner sees the marker.
        ListView lv = a.findViewById(R.id.lv_gifts_list);
        View clara = lv.getChildAt(0), boris = lv.getChildAt(1);
        assertTrue(texts(clara).contains("Clara Smirnova"));
        assertTrue(texts(clara).contains("Only me"));
        assertFalse(texts(boris).contains("Only me"));

        lv.performItemClick(boris, 1, 1);
        Intent profile = nextStarted(a);
        assertNotNull(profile);
        assertEquals("2", String.valueOf(profile.getExtras().get("com.zaltatro.app.user_id")));
    }

    @Test
    public void othersGiftsHaveNoMarkerAndAnErrorOfTheStandInIsShown() {
        signIn(2);
        GiftsActivity a = start(GiftsActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("gifts", () -> shows(a, "For the best photographer") && shows(a, "Clara Smirnova"));
        assertFalse(shows(a, "Only me"));

        // A deleted user's gifts: the stand-in refuses and the user reads why.
        GiftsActivity igor = start(GiftsActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", 8L));
        waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("deleted"));
        assertEquals(0, ((ListView) igor.findViewById(R.id.lv_gifts_list)).getCount());
    }
}
