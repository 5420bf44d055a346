/*
 * Drives ToolMenuView in video mode without premium by clicking its buttons, and records what
 * reaches its listener. It checks both the order of the events and which panels show or hide.
 * Listener calls the test doesn't check are left empty.
 */
package com.soltavex.javana.split.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.soltavex.javana.split.R;
import com.soltavex.javana.split.SplitCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolMenuViewTest {

    @Test
    public void buttonsSendTheirEvents() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The device is given flash before the menu exists, and the first flash click is expected
        // to report true.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ToolMenuView menu = new ToolMenuView(activity);
        List<String> events = new ArrayList<>();
        menu.setOnToolMenuViewListener(new ToolMenuView.ToolMenuListener() {
            public void onMenuSelected(int menuId) { }
            public void onModeChanged(SplitCameraActivity.OperationType mode) { events.add("mode " + mode); }
            public void onTimerSelected(int seconds) { events.add("timer " + seconds); }
            public void onFlashChanged(boolean flash) { events.add("flash " + flash); }
            public void onFilterChanged(SplitCameraActivity.ColorEffect colorEffect) { events.add("filter " + colorEffect); }
            public void onFrameSelected(int frameId) { events.add("frame " + frameId); }
            public void onPremiumFrameSelected(int frameId) { events.add("premium " + frameId); }
            public void onBlendingChanged(int blend) { events.add("blend " + blend); }
            public void onRecordClicked() { events.add("record"); }
            public void onSwitchCamera() { }
            public void onStopRecording() { }
            public void onDeleteRecording() { }
        });
        menu.setMode(SplitCameraActivity.OperationType.OPERATION_VIDEO);
        // Without premium, choosing the 2v frame reports through onPremiumFrameSelected rather
        // than onFrameSelected, as the expected events show.
        menu.setHasPremium(false);

        // Each click toggles the flash, so two clicks report true, then false.
        menu.findViewById(R.id.iv_menu_flash).performClick();
        menu.findViewById(R.id.iv_menu_flash).performClick();
        menu.findViewById(R.id.iv_menu_timer).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.container_menu_timer).getVisibility());
        // Picking 10 s reports 10, hides the timer panel as INVISIBLE rather than GONE, and shows
        // the general panel again.
        menu.findViewById(R.id.tv_timer_10s).performClick();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.container_menu_timer).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.container_menu_general).getVisibility());
        // The filter button alternates between grayscale and normal, starting with grayscale.
        menu.findViewById(R.id.iv_menu_filter).performClick();
        menu.findViewById(R.id.iv_menu_filter).performClick();
        menu.findViewById(R.id.iv_frame_2h).performClick();
        menu.findViewById(R.id.iv_frame_2v).performClick();
        menu.clickRecord();

        assertEquals(List.of("flash true", "flash false", "timer 10", "filter FX_GRAYSCALE", "filter FX_NORMAL",
                "frame " + R.id.iv_frame_2h, "premium " + R.id.iv_frame_2v, "record"), events);

        // The 3v frame is GONE in video mode and VISIBLE after switching to photo mode.
        assertEquals(View.GONE, menu.findViewById(R.id.iv_frame_3v).getVisibility());
        menu.setMode(SplitCameraActivity.OperationType.OPERATION_PHOTO);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_frame_3v).getVisibility());
    }
}
