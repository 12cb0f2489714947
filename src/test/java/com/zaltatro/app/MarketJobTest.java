package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zaltatro.app.api.MarketItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Job 30: the market of a group: albums, items, an item's page, a new item and a new album. */
public class MarketJobTest extends AppTest {

    @Test
    public void albumsItemsItemPageAndServices() {
        signIn(1);
        GroupActivity page = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("goods entry", () -> page.findViewById(R.id.goods).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.goods).performClick();
        MarketAlbumsActivity albums = start(MarketAlbumsActivity.class, nextStarted(page));
        GridView ag = albums.findViewById(R.id.lv_album_list);
        waitFor("albums", () -> shows(albums, "Clothes"));
        assertTrue(shows(albums, albums.getString(R.string.all_goods)));

        // the album "Clothes" holds the T-shirt only
        click(ag, 1);
        MarketItemsActivity clothes = start(MarketItemsActivity.class, nextStarted(albums));
        waitFor("album items", () -> shows(clothes, "Club T-shirt"));
        assertFalse(shows(clothes, "Lens cloth"));

        // all goods: both goods, without the club's service
        click(ag, 0);
        MarketItemsActivity all = start(MarketItemsActivity.class, nextStarted(albums));
        GridView ig = all.findViewById(R.id.lv_album_list);
        waitFor("all goods", () -> shows(all, "Lens cloth") && shows(all, "Club T-shirt"));
        assertFalse(shows(all, "Portrait session"));

        int pos = position(ig, "Lens cloth");
        click(ig, pos);
        Intent ii = shadowOf(all).getNextStartedActivityForResult().intent;
        MarketItemActivity item = start(MarketItemActivity.class, ii);
        waitFor("item page", () -> shows(item, "Microfiber"));
        assertTrue(shows(item, "300"));
        item.findViewById(R.id.btn_likes).performClick();
        JSONObject cloth = server.store().get("market", -1, 2);
        waitFor("liked", () -> Store.contains(cloth.optJSONArray("likes"), 1));

        // the services entry of the group page lists the services only
        waitFor("services entry", () -> page.findViewById(R.id.services).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.services).performClick();
        MarketItemsActivity services = start(MarketItemsActivity.class, nextStarted(page));
        waitFor("services", () -> shows(services, "Portrait session"));
        assertFalse(shows(services, "Lens cloth"));
    }

    @Test
    public void newAlbumAndNewItemWithPhoto() throws Exception {
        PhotoUploadJobTest.setupGallery();
        signIn(1);
        MarketAlbumsActivity albums = start(MarketAlbumsActivity.class, new Intent().putExtra("group_id", 1L));
        waitFor("albums", () -> shows(albums, "Clothes"));

        albums.onOptionsItemSelected(new RoboMenuItem(3));
        Intent ai = shadowOf(albums).getNextStartedActivityForResult().intent;
        NewMarketAlbumActivity na = start(NewMarketAlbumActivity.class, ai);
        ((EditText) na.findViewById(R.id.ed_title)).setText("Lens care");
        na.findViewById(R.id.btn_done).performClick();
        waitFor("album created", na::isFinishing);
        assertEquals(1, server.store().where("market_albums", a -> "Lens care".equals(a.optString("title")) && a.optLong("owner_id") == -1).size());
        shadowOf(albums).receiveResult(ai, Activity.RESULT_OK, null);
        waitFor("album listed", () -> shows(albums, "Lens care"));

        albums.onOptionsItemSelected(new RoboMenuItem(2));
        NewMarketActivity ni = start(NewMarketActivity.class, nextStarted(albums));
        waitFor("categories", () -> ni.sp_categories.getAdapter() != null);
        ni.ed_name.setText("Lens pen");
        ni.ed_description.setText("Brush on one end, carbon tip on the other");
        ni.ed_price.setText("450");
        // a description under ten letters and an item without a cover are refused
        ni.ed_description.setText("Brush");
        ni.findViewById(R.id.btn_done).performClick();
        assertEquals(ni.getString(R.string.market_description_lenght), ShadowToast.getTextOfLatestToast());
        ni.ed_description.setText("Brush on one end, carbon tip on the other");
        ni.findViewById(R.id.btn_done).performClick();
        assertEquals(ni.getString(R.string.please_select_market_cover), ShadowToast.getTextOfLatestToast());

        // the cover: a photo of the gallery, as the upload options screen (request 7) returns it
        ni.findViewById(R.id.btn_add_main_image).performClick();
        ArrayList<Uri> uris = new ArrayList<>(List.of(PhotoUploadJobTest.imageUri(11)));
        shadowOf(ni).callOnActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("uris", uris).putExtra("resize_option", 0));
        waitFor("cover uploaded", () -> ni.main_photo_id != null);
        ni.findViewById(R.id.btn_done).performClick();
        waitFor("item created", ni::isFinishing);
        JSONObject pen = server.store().where("market", m -> "Lens pen".equals(m.optString("title"))).get(0);
        assertEquals(-1, pen.optLong("owner_id"));
        assertEquals("45000", pen.optJSONObject("price").optString("amount"));
        assertEquals(ni.main_photo_id.longValue(), pen.optLong("main_photo_id"));

        MarketItemsActivity all = start(MarketItemsActivity.class, new Intent().putExtra("group_id", 1L).putExtra("album_id", -1L));
        waitFor("new item listed", () -> shows(all, "Lens pen"));
    }

    @Test
    public void deleteItemFromItsPage() {
        signIn(1);
        MarketItemsActivity all = start(MarketItemsActivity.class, new Intent().putExtra("group_id", 1L).putExtra("album_id", -1L));
        GridView ig = all.findViewById(R.id.lv_album_list);
        waitFor("goods", () -> shows(all, "Lens cloth"));
        click(ig, position(ig, "Lens cloth"));
        Intent ii = shadowOf(all).getNextStartedActivityForResult().intent;
        MarketItemActivity item = start(MarketItemActivity.class, ii);
        waitFor("item page", () -> shows(item, "Microfiber"));
        item.onOptionsItemSelected(new RoboMenuItem(5));
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", item::isFinishing);
        assertNull(server.store().get("market", -1, 2));
        // the list drops the item without asking the stand-in again
        shadowOf(all).receiveResult(ii, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        waitFor("gone", () -> !shows(all, "Lens cloth"));
        assertTrue(shows(all, "Club T-shirt"));
    }

    @Test
    public void linkCopiedWhileTheItemLoads() {
        signIn(1);
        MarketItemActivity item;
        // The stand-in answers nothing while its store is held, so the item opened by its ids is still loading.
        synchronized (server.store()) {
            item = start(MarketItemActivity.class, new Intent().putExtra("item_id", 2L).putExtra("owner_id", -1L));
            item.onOptionsItemSelected(new RoboMenuItem(6));
            item.onOptionsItemSelected(new RoboMenuItem(2));
        }
        android.content.ClipboardManager clipboard = item.getSystemService(android.content.ClipboardManager.class);
        assertEquals("https://store-host.example/product-1_2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("item page", () -> shows(item, "Microfiber"));
    }

    private static void click(GridView g, int pos) {
        waitFor("cell " + pos, () -> g.getAdapter() != null && g.getAdapter().getCount() > pos);
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, g.getAdapter().getItemId(pos));
    }

    private static int position(GridView g, String text) {
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (texts(g.getAdapter().getView(i, null, g)).stream().anyMatch(t -> t.contains(text)))
                return i;
        return -1;
    }
}
