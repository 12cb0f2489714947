package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 37: a link of the social network opens the screen it names (the hosts are the ones the first
 * commit's link patterns know), web pages and articles.
 */
public class LinksJobTest extends AppTest {

    @Test
    public void linksOpenTheirScreens() {
        signIn(1);
        // a community by its number
        Intent group = follow("https://vk.com/club1");
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        GroupActivity page = start(GroupActivity.class, group);
        waitFor("group page", () -> shows(page, "Weekly photo walks"));

        // a short name: the stand-in tells a community from a person
        Intent byName = follow("https://vk.com/citynews");
        assertEquals(GroupActivity.class.getName(), byName.getComponent().getClassName());
        assertEquals(2L, byName.getLongExtra("com.zaltatro.app.group_id", 0));
        Intent person = follow("https://vk.com/dsokolov");
        assertEquals(ProfileInfoActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("4", String.valueOf(person.getExtras().get("com.zaltatro.app.user_id")));

        // a post of a community's wall
        Intent post = follow("https://vk.com/wall-1_4");
        assertEquals(WallMessageActivity.class.getName(), post.getComponent().getClassName());
        WallMessageActivity wall = start(WallMessageActivity.class, post);
        waitFor("post", () -> shows(wall, "Saturday walk: meet at the old bridge"));

        // a link of no known host is not opened
        LinkActivity other = start(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/club1")));
        assertTrue(other.isFinishing());
        assertNull(nextStarted(other));
        assertEquals(other.getString(R.string.open_link_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articlesAndWebPages() throws Exception {
        signIn(1);
        GroupActivity page = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("articles entry", () -> page.findViewById(R.id.articles).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.articles).performClick();
        ArticlesActivity articles = start(ArticlesActivity.class, nextStarted(page));
        ListView lv = articles.findViewById(R.id.lv_articles);
        waitFor("articles", () -> shows(articles, "Shooting at blue hour") && shows(articles, "Our first exhibition"));
        // newest first
        assertEquals("Our first exhibition", articles.articles.get(0).title);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent wi = nextStarted(articles);
        WebActivity web = start(WebActivity.class, wi);
        assertTrue(shows(web, "Shooting at blue hour"));
        String loaded = shadowOf(web.web_view).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(server.url()));
        assertTrue(fetch(loaded).contains("Blue hour starts right after sunset."));

        // a wiki page link asks the stand-in for the page's address first
        WebActivity wiki = start(WebActivity.class, new Intent().putExtra("com.zaltatro.app.url", "https://vk.com/page-1_1"));
        waitFor("wiki page", () -> shadowOf(wiki.web_view).getLastLoadedUrl() != null);
        assertTrue(fetch(shadowOf(wiki.web_view).getLastLoadedUrl()).contains("Be kind in critique."));
        // a tap on a community link inside the page opens the community's screen
        assertTrue(shadowOf(wiki.web_view).getWebViewClient().shouldOverrideUrlLoading(wiki.web_view, "https://vk.com/club2"));
        Intent g = nextStarted(wiki);
        assertEquals(GroupActivity.class.getName(), g.getComponent().getClassName());
        assertEquals(2L, g.getLongExtra("com.zaltatro.app.group_id", 0));

        // the page of a call opens in the second web view with its address as the title
        String call = "https://app.example/calls_app/?peer=2";
        WebActivity2 web2 = start(WebActivity2.class, new Intent().putExtra("url", call));
        assertEquals(call, shadowOf(web2.web_view).getLastLoadedUrl());
        assertTrue(shows(web2, call));
    }

    @Test
    public void kindsOfLinks() {
        signIn(1);
        Object[][] cases = {
                // link, screen, extra, value
                {"https://vk.com/album1_1", PhotosActivity.class, "com.zaltatro.app.aid", 1L},
                {"https://vk.com/topic-1_2", CommentsActivity.class, "com.zaltatro.app.current_owner_id", 1L},
                {"https://vk.com/product-1_2", MarketItemActivity.class, "item_id", 2L},
                {"https://vk.com/market-1", MarketItemsActivity.class, "group_id", 1L},
                {"https://vk.com/poll-1_1", PollActivity.class, "com.zaltatro.app.poll_id", 1L},
                {"https://vk.com/im?sel=2000000001", MessageThreadActivity.class, "com.zaltatro.app.chat_id", 1L},
                {"https://vk.com/im?sel=4", MessageThreadActivity.class, "com.zaltatro.app.message_uid", 4L},
                {"https://vk.com/page-1_1", WebActivity.class, "com.zaltatro.app.url", "https://vk.com/page-1_1"},
        };
        for (Object[] c : cases) {
            Intent i = follow((String) c[0]);
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), i.getComponent().getClassName());
            assertEquals((String) c[0], String.valueOf(c[3]), String.valueOf(i.getExtras().get((String) c[2])));
        }
        // the product link's screen loads the item from the stand-in
        MarketItemActivity item = start(MarketItemActivity.class, follow("https://vk.com/product-1_2"));
        waitFor("item", () -> shows(item, "Lens cloth"));
    }

    /** Opens url through LinkActivity as the system does and gives the screen it starts. */
    private Intent follow(String url) {
        LinkActivity link = start(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertTrue(link.isFinishing());
        waitFor("opened " + url, () -> shadowOf(link).peekNextStartedActivity() != null);
        return nextStarted(link);
    }

    private static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
