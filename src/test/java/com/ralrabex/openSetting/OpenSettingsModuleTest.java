/*
 * Checks that openNetworkSettings answers false through its callback while the React context has
 * no current activity. Once an activity has resumed, it answers true and starts the
 * wireless-settings intent from that activity.
 */
package com.ralrabex.openSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsModuleTest {
    @Test
    public void opensSettingsOnlyFromAnActivity() {
        JsBridge js = new JsBridge(RuntimeEnvironment.getApplication());
        OpenSettingsModule module = new OpenSettingsModule(js.context);
        List<Object> answers = new ArrayList<>();
        // No activity has resumed yet, so this call answers false and starts nothing.
        module.openNetworkSettings(args -> answers.add(args[0]));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the activity current on the React context.
        js.context.onHostResume(activity);
        module.openNetworkSettings(args -> answers.add(args[0]));

        assertEquals(List.of(false, true), answers);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
