package za.co.lannelor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host glue: Robolectric's default shadows of TabHost, TabSpec, TabActivity and ActivityGroup
 * fake the tabs and start no tab activity. These shadows replace them (robolectric.properties),
 * so the platform's own tab code runs; only the embedded start of a tab's activity, which needs
 * the device's ActivityThread, is done by Robolectric, with the tab host as its parent.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject private LocalActivityManager manager;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> tab = started.get(id);
            // as the platform's manager does: the tab left is paused, a tab shown again is resumed
            if (current != null && current != tab) {
                current.pause();
            }
            if (tab == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                tab = Robolectric.buildActivity(type, intent);
                Activity parent = ReflectionHelpers.getField(manager, "mParent");
                ReflectionHelpers.setField(tab.get(), "mParent", parent);
                // Robolectric's shadow answers getParent() from its own field
                Shadow.<ShadowActivity>extract(tab.get()).setParent(parent);
                tab.get().getWindow().setContainer(parent.getWindow());
                tab.create().start().postCreate(null).resume();
                started.put(id, tab);
            } else if (tab != current) {
                tab.resume();
            }
            current = tab;
            return tab.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.containsKey(id) ? started.get(id).get() : null;
        }
    }
}
