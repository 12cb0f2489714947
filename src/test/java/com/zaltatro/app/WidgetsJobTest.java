package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zaltatro.utils.PrefsCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Job 34: home-screen widgets. */
public class WidgetsJobTest extends AppTest {
    @Before
    public void freshPrefsCache() {
        // The cache would keep the preferences of an earlier test's Application.
        PrefsCache.prefs = null;
    }

    /** The launcher's part: it reloads a widget's list when the app says the list's data changed. */
    @Implements(AppWidgetManager.class)
    public static class ShadowLauncher extends ShadowAppWidgetManager {
        static final Set<Integer> changed = ConcurrentHashMap.newKeySet();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            changed.add(id);
        }
    }

    @Test
    @Config(shadows = ShadowLauncher.class)
    public void messagesWidgetShowsAccountAndRefreshedDialogs() {
        signIn(1);
        waitFor("account details", () -> KApplication.db.fetchUser(1) != null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(KApplication.current));
        int id = widgets.createWidget(KateWidgetMessages.class, R.layout.widget_messages_provider_init);
        assertTrue(texts(widgets.getViewFor(id)).contains("Anna Petrova"));

        // The list rows come from MessagesWidgetService, as the launcher asks for them to draw the list.
        Intent adapter = new Intent(KApplication.current, MessagesWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(MessagesWidgetService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        rows.onCreate();
        rows.onDataSetChanged();
        // A message that reaches the stand-in after the widget was drawn.
        server.store().incomingMessage(3, 1, "Bring the map too");

        // The refresh button asks the background refresh for the newest messages.
        Intent refresh = new Intent(KApplication.current, KateWidgetMessages.class);
        refresh.setAction("refresh");
        refresh.putExtra("com.zaltatro.app.id_widget", id);
        new KateWidgetMessages().onReceive(KApplication.current, refresh);
        Intent update = started(UpdateService.class);
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);

        waitFor("the new message and its sender in the rows", () -> {
            if (ShadowLauncher.changed.remove(id))
                rows.onDataSetChanged();
            return rows.getCount() > 0 && rowTexts(rows, 0).contains("Clara Smirnova");
        });
        assertTrue(rowTexts(rows, 0).contains("Bring the map too"));
        rows.onDestroy();
    }

    @Test
    public void miniWidgetShowsNewMessagesOfTheStandIn() {
        signIn(1);
        // The main screen asks the stand-in for the counters; the widget shows the new messages.
        start(MainActivity.class, null);
        MainScreenJobTest.later(500);
        waitFor("counters", () -> KApplication.newMessageCounter.getValue() > 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(KApplication.current));
        int id = widgets.createWidget(KateWidgetMini.class, R.layout.widget_mini_provider);
        TextView count = widgets.getViewFor(id).findViewById(R.id.tv_wg_mini_count);
        assertEquals(String.valueOf(KApplication.newMessageCounter.getValue()), count.getText().toString());
    }

    @Test
    public void messagesWidgetShowsNoAccountSignedOutOrLocked() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(KApplication.current));
        int id = widgets.createWidget(KateWidgetMessages.class, R.layout.widget_messages_provider);
        View v = widgets.getViewFor(id);
        assertNotNull(v.findViewById(R.id.fl_wg_init_root));

        signIn(1);
        waitFor("account details", () -> KApplication.db.fetchUser(1) != null);
        // Locking the app with its password redraws the widgets without the account's data.
        BlockActivity.setBlockFlag(KApplication.current, true);
        KateWidgetMessages.updateAll(KApplication.current);
        v = widgets.getViewFor(id);
        assertNotNull(v.findViewById(R.id.fl_wg_locked));
        assertFalse(texts(v).contains("Anna Petrova"));
    }

    @Test
    public void newsWidgetShowsLoadedPostsAndSteps() {
        signIn(1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(KApplication.current));
        int id = widgets.createWidget(KateWidgetMed.class, R.layout.widget_med_provider);

        // Loading the news feed redraws the widget with its posts.
        start(NewsActivity.class, new Intent());
        // The feed loads half a second after it opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent[] refresh = new Intent[1];
        waitFor("widget refresh", () -> (refresh[0] = broadcast("refresh_widgets")) != null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Clara Smirnova", "Saturday walk: meet at the old bridge at 9:00"), post(widgets, id));

        // Without the author's photo in memory (a new process), WgUpdateService loads it and
        // redraws the widget.
        String photo = KApplication.db.fetchUser(3).photo;
        waitFor("the feed's photo of Clara", () -> KApplication.getImageLoader().isCachedInMemory(photo));
        KApplication.getImageLoader().clearMemoryCache();
        shadowOf(KApplication.current).clearStartedServices();
        new KateWidgetMed().onReceive(KApplication.current, refresh[0]);
        Intent image = started(KateWidgetMed.WgUpdateService.class);
        assertEquals("get_image", image.getAction());
        Robolectric.buildService(KateWidgetMed.WgUpdateService.class, image).create().startCommand(0, 1);
        waitFor("author's photo", () -> shadowOf(((ImageView) widgets.getViewFor(id)
                .findViewById(R.id.img_wg_posts_news_user_photo)).getDrawable()).getCreatedFromResId() == -1);

        // Next shows the page's post; previous goes back and stops at the first post.
        tap(widgets, id, R.id.iv_wg_button_next);
        assertEquals(List.of("City News", "The river festival starts on Friday"), post(widgets, id));
        tap(widgets, id, R.id.iv_wg_button_previous);
        tap(widgets, id, R.id.iv_wg_button_previous);
        assertEquals(List.of("Clara Smirnova", "Saturday walk: meet at the old bridge at 9:00"), post(widgets, id));
    }

    /** Author and text of the post the widget shows. */
    private static List<String> post(ShadowAppWidgetManager widgets, int id) {
        View v = widgets.getViewFor(id);
        return List.of(((TextView) v.findViewById(R.id.tv_wg_posts_news_user_name)).getText().toString(),
                ((TextView) v.findViewById(R.id.tv_wg_posts_news_text)).getText().toString());
    }

    /** A tap on a widget button: its PendingIntent's broadcast reaches the widget. */
    private static void tap(ShadowAppWidgetManager widgets, int id, int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent broadcast(String action) {
        for (Intent i : shadowOf(KApplication.current).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    /** The next start of this service that the app asked for. */
    private static Intent started(Class<?> service) {
        Intent i;
        while ((i = shadowOf(KApplication.current).getNextStartedService()) != null)
            if (service.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private static List<String> rowTexts(RemoteViewsService.RemoteViewsFactory rows, int i) {
        RemoteViews rv = rows.getViewAt(i);
        View v = rv.apply(KApplication.current, new FrameLayout(KApplication.current));
        return new ArrayList<>(texts(v));
    }
}
