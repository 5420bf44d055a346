/*
 * A custom LinearLayout that inflates the camera tool menu, wires its buttons to a set of click
 * listeners and forwards each choice to one ToolMenuListener. The top row toggles flash and filter
 * in place, or opens one sub-menu (timer, frame or blending) at a time, which is tracked in
 * selectedMenuButton; clicking that open button again closes it. The general row switches mode,
 * records and switches camera, and the recording flag turns record into stop and switch-camera
 * into delete. setHasPremium acts on whatever mode is stored when it is called, so a later setMode
 * does not re-lock or unlock the frame icons.
 */
package com.soltavex.javana.split.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltavex.javana.util.Logger;
import com.soltavex.javana.split.R;
import com.soltavex.javana.split.SplitCameraActivity;

/**
 * The tool menu for the camera.
 */
public class ToolMenuView extends LinearLayout
{
    // Listener
    public interface ToolMenuListener {
        /**
         * Receives the clicked top-row button's view id; it is sent before that click's own
         * handling, but not when the click only closes the open sub-menu.
         */
        void onMenuSelected(int menuId);
        void onModeChanged(SplitCameraActivity.OperationType mode);
        /**
         * seconds is always 0, 5, 10 or 15, as sent by timerClickListener.
         */
        void onTimerSelected(int seconds);
        void onFlashChanged(boolean flash);
        void onFilterChanged(SplitCameraActivity.ColorEffect colorEffect);
        /**
         * frameId is the clicked frame button's view id, not an index, so the host must map ids to
         * layouts.
         */
        void onFrameSelected(int frameId);
        void onPremiumFrameSelected(int frameId);
        /**
         * blend is the seek bar progress, from 0 to 10.
         */
        void onBlendingChanged(int blend);
        void onRecordClicked();
        void onSwitchCamera();
        /**
         * onStopRecording and onDeleteRecording take the place of onRecordClicked and
         * onSwitchCamera once showRecordingControls has set recording.
         */
        void onStopRecording();
        void onDeleteRecording();
    }

    /**
     * Holds the top-row button whose sub-menu is open, or null while the general menu is shown.
     */
    private View selectedMenuButton = null;
    private View generalMenu = null;
    private View frameMenu = null;
    private View timerMenu = null;
    private View blendingMenu = null;
    private ImageView flashButton = null;
    private ImageView timerButton = null;
    private ImageView filterButton = null;
    private ImageView frameButton = null;
    private ImageView blendingButton = null;
    private ImageView switchModeButton = null;
    private ImageView recordButton = null;
    private ImageView switchCameraButton = null;
    private TextView durationText = null;
    private ImageView frame2vButton = null;
    private ImageView frame2hButton = null;
    private ImageView frame3vButton = null;
    private ImageView frame3hButton = null;
    private ImageView frame4vButton = null;
    private ImageView frame4hButton = null;
    private ImageView frameDiag1Button = null;
    private ImageView frameDiag2Button = null;
    private ImageView frame1v2hButton = null;
    private ImageView frame2v1hButton = null;
    private ImageView frame1h2vButton = null;
    private ImageView frame2h1vButton = null;
    private ImageView frame4sButton = null;
    private TextView timer0sText = null;
    private TextView timer5sText = null;
    private TextView timer10sText = null;
    private TextView timer15sText = null;
    /**
     * May be null; every callback site checks it, so events that happen before a listener is
     * registered are dropped.
     */
    private ToolMenuListener listener = null;
    private SeekBar blendingSeekBar = null;
    /**
     * Toggled by switch-mode clicks and overwritten by setMode; the toggle alone changes no icons
     * and no frame visibility.
     */
    private SplitCameraActivity.OperationType mode = SplitCameraActivity.OperationType.OPERATION_VIDEO;

    /**
     * Used by setMode to show or hide buttons; photoFrameButtons and basicFrameButtons are used by
     * setHasPremium to lock or unlock them.
     */
    private ImageView[] multiFrameButtons = null;
    private ImageView[] photoFrameButtons = null;
    private ImageView[] basicFrameButtons = null;
    private boolean premium = false;
    /**
     * Both ids serve as keys for View.setTag(int, Object): under frameMenuId each frame button
     * keeps its locked icon, and under blendingMenuId its plain icon.
     */
    private final int frameMenuId = R.id.container_menu_frame;
    private final int blendingMenuId = R.id.container_menu_blending;

    /**
     * Set only by showRecordingControls; nothing in this class clears it.
     */
    private boolean recording = false;

    /**
     * Every constructor calls initViews, so all view fields are found before any public method can
     * run.
     */
    public ToolMenuView(Context context) {
        super(context);
        initViews(context);
    }

    public ToolMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ToolMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A second click on the button whose sub-menu is open closes it: the general menu is
            // shown again and the icon is restored from the id stored in the button's tag.
            if (selectedMenuButton != null && selectedMenuButton.getId() == view.getId()) {
                hideSubMenus();
                resetMenuIcons();
                generalMenu.setVisibility(VISIBLE);
                // Only the timer, frame and blending buttons can become selectedMenuButton, and
                // their tags hold Integer drawable ids, so this cast holds.
                if (view.getTag() != null) ((ImageView)view).setImageResource((Integer)view.getTag());
                selectedMenuButton = null;
                return;
            }
            // Any other click first hides every sub-menu and clears the highlights, which keeps at
            // most one sub-menu open.
            hideSubMenus();
            resetMenuIcons();
            selectedMenuButton = null;
            if (listener != null) listener.onMenuSelected(view.getId());

            switch (view.getId()) {
                case R.id.iv_menu_flash:
                    Logger.INSTANCE.log(ToolMenuView.class.getName(), "Flash Clicked");
                    // The flash tag holds the current state as a Boolean, false from initViews; it
                    // is flipped first, then the icon is chosen from the new value, e.g. false
                    // becomes true and shows ic_flash_on.
                    flashButton.setTag(!((Boolean)flashButton.getTag()));
                    flashButton.setImageResource(((Boolean)flashButton.getTag())? R.drawable.ic_flash_on:R.drawable.ic_flash_off);
                    if (listener != null)
                    {
                        listener.onFlashChanged((Boolean) flashButton.getTag());
                        Logger.INSTANCE.log(ToolMenuView.class.getName(), "Flash Event Sent"+ flashButton.getTag());
                    }
                    // Flash and filter act at once, so the general menu that hideSubMenus just hid
                    // is shown again.
                    generalMenu.setVisibility(VISIBLE);
                    break;
                case R.id.iv_menu_timer:
                    // The button is highlighted, its icon becomes a close icon and its sub-menu
                    // opens; the general menu stays hidden until this button is clicked again.
                    timerButton.setBackgroundResource(R.color.menu_selected);
                    timerButton.setImageResource(R.drawable.ic_close);
                    timerMenu.setVisibility(VISIBLE);
                    selectedMenuButton = view;
                    break;
                case R.id.iv_menu_filter:
                    // Switches between FX_NORMAL and FX_GRAYSCALE; the reference comparison works
                    // because enum constants are single instances. The filter icon itself does not
                    // change.
                    filterButton.setTag(filterButton.getTag()== SplitCameraActivity.ColorEffect.FX_NORMAL ? SplitCameraActivity.ColorEffect.FX_GRAYSCALE: SplitCameraActivity.ColorEffect.FX_NORMAL);
                    if (listener != null) listener.onFilterChanged((SplitCameraActivity.ColorEffect)filterButton.getTag());
                    generalMenu.setVisibility(VISIBLE);
                    break;
                case R.id.iv_menu_frame:
                    frameButton.setBackgroundResource(R.color.menu_selected);
                    frameButton.setImageResource(R.drawable.ic_close);
                    frameMenu.setVisibility(VISIBLE);
                    selectedMenuButton = view;
                    break;
                case R.id.iv_menu_blending:
                    blendingButton.setBackgroundResource(R.color.menu_selected);
                    blendingButton.setImageResource(R.drawable.ic_close);
                    blendingMenu.setVisibility(VISIBLE);
                    selectedMenuButton = view;
                    break;
            }
        }
    };

    private View.OnClickListener generalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_general_switch_mode:
                    // Flips the stored mode and notifies the listener; icons and frame buttons
                    // change only when the host calls setMode.
                    mode = mode == SplitCameraActivity.OperationType.OPERATION_VIDEO ? SplitCameraActivity.OperationType.OPERATION_PHOTO :
                            SplitCameraActivity.OperationType.OPERATION_VIDEO;
                    if (listener != null) listener.onModeChanged(mode);
                    break;
                case R.id.iv_general_record:
                    if (listener != null)
                    {
                        // While recording, the record button sends a stop instead and returns
                        // without calling onRecordClicked.
                        if (recording) {
                            listener.onStopRecording();
                            return;
                        }
                        listener.onRecordClicked();
                    }
                    break;
                case R.id.iv_general_switch_camera:
                    if (listener != null)
                    {
                        // While recording, the switch-camera button sends a delete instead of a
                        // camera switch.
                        if (recording)
                        {
                            listener.onDeleteRecording();
                            return;
                        }
                        listener.onSwitchCamera();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener timerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_timer_0s:
                    if (listener != null) listener.onTimerSelected(0);
                    break;
                case R.id.tv_timer_5s:
                    if (listener != null) listener.onTimerSelected(5);
                    break;
                case R.id.tv_timer_10s:
                    if (listener != null) listener.onTimerSelected(10);
                    break;
                case R.id.tv_timer_15s:
                    if (listener != null) listener.onTimerSelected(15);
                    break;
            }
            // The timer choices are only reachable while the timer sub-menu is open, when
            // timerButton is selectedMenuButton, so this simulated click takes the close branch
            // and restores the timer icon.
            timerButton.performClick();
        }
    };

    private View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) listener.onFrameSelected(view.getId());
        }
    };

    private View.OnClickListener premiumFrameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Installed by setHasPremium(false) on the locked frame buttons, so those clicks
            // report a premium selection instead of a frame choice.
            if (listener != null) listener.onPremiumFrameSelected(view.getId());
        }
    };

    private void initViews(Context context) {
        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById below searches them.
        inflater.inflate(R.layout.view_menu, this, true);

        // Find Views
        generalMenu = findViewById(R.id.container_menu_general);
        frameMenu = findViewById(R.id.container_menu_frame);
        timerMenu = findViewById(R.id.container_menu_timer);
        blendingMenu = findViewById(R.id.container_menu_blending);
        flashButton = findViewById(R.id.iv_menu_flash);
        timerButton = findViewById(R.id.iv_menu_timer);
        filterButton = findViewById(R.id.iv_menu_filter);
        frameButton = findViewById(R.id.iv_menu_frame);
        blendingButton = findViewById(R.id.iv_menu_blending);
        switchModeButton = findViewById(R.id.iv_general_switch_mode);
        recordButton = findViewById(R.id.iv_general_record);
        switchCameraButton = findViewById(R.id.iv_general_switch_camera);
        durationText = findViewById(R.id.tv_duration);
        frame2vButton = findViewById(R.id.iv_frame_2v);
        frame2hButton = findViewById(R.id.iv_frame_2h);
        frame3vButton = findViewById(R.id.iv_frame_3v);
        frame3hButton = findViewById(R.id.iv_frame_3h);
        frame4vButton = findViewById(R.id.iv_frame_4v);
        frame4hButton = findViewById(R.id.iv_frame_4h);
        frameDiag1Button = findViewById(R.id.iv_frame_d1);
        frameDiag2Button = findViewById(R.id.iv_frame_d2);
        frame1v2hButton = findViewById(R.id.iv_frame_1v_2h);
        frame2v1hButton = findViewById(R.id.iv_frame_2v_1h);
        frame1h2vButton = findViewById(R.id.iv_frame_1h_2v);
        frame2h1vButton = findViewById(R.id.iv_frame_2h_1v);
        frame4sButton = findViewById(R.id.iv_frame_4s);

        // Tags
        frame2vButton.setTag(frameMenuId, R.drawable.layout_horizontal_lock);
        frame2hButton.setTag(frameMenuId, R.drawable.layout_vertical);
        frame3vButton.setTag(frameMenuId, R.drawable.layout_horizontal_triple);
        frame3hButton.setTag(frameMenuId, R.drawable.layout_vertical_triple);
        frame4vButton.setTag(frameMenuId, R.drawable.layout_horizontal_quadruple_lock);
        frame4hButton.setTag(frameMenuId, R.drawable.layout_vertical_quadruple_lock);
        frameDiag1Button.setTag(frameMenuId, R.drawable.layout_right_diagonal_lock);
        frameDiag2Button.setTag(frameMenuId, R.drawable.layout_left_diagonal_lock);
        frame1v2hButton.setTag(frameMenuId, R.drawable.layout_t_down_lock);
        frame2v1hButton.setTag(frameMenuId, R.drawable.layout_t_left_lock);
        frame1h2vButton.setTag(frameMenuId, R.drawable.layout_t_right_lock);
        frame2h1vButton.setTag(frameMenuId, R.drawable.layout_t_up_lock);
        frame4sButton.setTag(frameMenuId, R.drawable.layout_quadruple_center_lock);

        frame2vButton.setTag(blendingMenuId, R.drawable.layout_horizontal);
        frame2hButton.setTag(blendingMenuId, R.drawable.layout_vertical);
        frame3vButton.setTag(blendingMenuId, R.drawable.layout_horizontal_triple);
        frame3hButton.setTag(blendingMenuId, R.drawable.layout_vertical_triple);
        frame4vButton.setTag(blendingMenuId, R.drawable.layout_horizontal_quadruple);
        frame4hButton.setTag(blendingMenuId, R.drawable.layout_vertical_quadruple);
        frameDiag1Button.setTag(blendingMenuId, R.drawable.layout_right_diagonal);
        frameDiag2Button.setTag(blendingMenuId, R.drawable.layout_left_diagonal);
        frame1v2hButton.setTag(blendingMenuId, R.drawable.layout_t_down);
        frame2v1hButton.setTag(blendingMenuId, R.drawable.layout_t_left);
        frame1h2vButton.setTag(blendingMenuId, R.drawable.layout_t_right);
        frame2h1vButton.setTag(blendingMenuId, R.drawable.layout_t_up);
        frame4sButton.setTag(blendingMenuId, R.drawable.layout_quadruple_center);

        // Frame Sets
        multiFrameButtons = new ImageView[] {
                frame3vButton,frame3hButton,frame4vButton,frame4hButton, frame1v2hButton, frame2v1hButton, frame1h2vButton, frame2h1vButton,frame4sButton};
        photoFrameButtons = new ImageView[] {
                frame1h2vButton, frame1v2hButton, frame2h1vButton, frame2v1hButton, frame4hButton, frame4vButton, frame4sButton};
        basicFrameButtons = new ImageView[] {
                frame2vButton, frameDiag1Button, frameDiag2Button};

        timer0sText = findViewById(R.id.tv_timer_0s);
        timer5sText = findViewById(R.id.tv_timer_5s);
        timer10sText = findViewById(R.id.tv_timer_10s);
        timer15sText = findViewById(R.id.tv_timer_15s);

        // Handle Listeners
        timerButton.setOnClickListener(menuClickListener);
        filterButton.setOnClickListener(menuClickListener);

        frameButton.setOnClickListener(menuClickListener);
        blendingButton.setOnClickListener(menuClickListener);

        // These tags keep each button's normal icon id so that the close icon can be swapped back.
        timerButton.setTag(R.drawable.ic_timer);
        frameButton.setTag(R.drawable.ic_layouts);
        blendingButton.setTag(R.drawable.ic_blending);

        // The flash handler is attached only if the device reports a camera flash; without it,
        // flash clicks do nothing.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Logger.INSTANCE.log(ToolMenuView.class.getName(), "Flash Available");
            flashButton.setOnClickListener(menuClickListener);
        }

        switchModeButton.setOnClickListener(generalClickListener);
        recordButton.setOnClickListener(generalClickListener);
        // The switch-camera handler is attached only when more than one camera exists; otherwise
        // clicks on it are ignored, including delete while recording.
        if (Camera.getNumberOfCameras() > 1) switchCameraButton.setOnClickListener(generalClickListener);

        timer0sText.setOnClickListener(timerClickListener);
        timer5sText.setOnClickListener(timerClickListener);
        timer10sText.setOnClickListener(timerClickListener);
        timer15sText.setOnClickListener(timerClickListener);

        frame2vButton.setOnClickListener(frameClickListener);
        frame2hButton.setOnClickListener(frameClickListener);
        frame3vButton.setOnClickListener(frameClickListener);
        frame3hButton.setOnClickListener(frameClickListener);
        frame4vButton.setOnClickListener(frameClickListener);
        frame4hButton.setOnClickListener(frameClickListener);
        frameDiag1Button.setOnClickListener(frameClickListener);
        frameDiag2Button.setOnClickListener(frameClickListener);
        frame1v2hButton.setOnClickListener(frameClickListener);
        frame2v1hButton.setOnClickListener(frameClickListener);
        frame1h2vButton.setOnClickListener(frameClickListener);
        frame2h1vButton.setOnClickListener(frameClickListener);
        frame4sButton.setOnClickListener(frameClickListener);

        blendingSeekBar = findViewById(R.id.sb_blending);
        // The bar has 11 steps, 0 to 10, and starts at the midpoint 5; setProgress runs before the
        // change listener is attached, so this start value is not reported.
        blendingSeekBar.setMax(10);
        blendingSeekBar.setProgress(blendingSeekBar.getMax()/2);
        blendingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reported for every change, whether from touch or from code, because the fromUser
                // flag is not checked.
                if (listener != null) listener.onBlendingChanged(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Default Values
        flashButton.setTag(false);
        filterButton.setTag(SplitCameraActivity.ColorEffect.FX_NORMAL);
    }

    private void hideSubMenus()
    {
        // This also hides the general menu, so each caller must show it again when no sub-menu
        // stays open. INVISIBLE keeps the layout space reserved.
        generalMenu.setVisibility(INVISIBLE);
        frameMenu.setVisibility(INVISIBLE);
        timerMenu.setVisibility(INVISIBLE);
        blendingMenu.setVisibility(INVISIBLE);
    }

    /**
     * Clears the highlight on all top-row buttons, but restores icons only for the three that can
     * show a close icon; the flash icon keeps its on or off state.
     */
    private void resetMenuIcons()
    {
        flashButton.setBackgroundColor(Color.TRANSPARENT);
        timerButton.setBackgroundColor(Color.TRANSPARENT);
        filterButton.setBackgroundColor(Color.TRANSPARENT);
        frameButton.setBackgroundColor(Color.TRANSPARENT);
        blendingButton.setBackgroundColor(Color.TRANSPARENT);

        timerButton.setImageResource((Integer) timerButton.getTag());
        frameButton.setImageResource((Integer) frameButton.getTag());
        blendingButton.setImageResource((Integer) blendingButton.getTag());
    }

    public void clickRecord()
    {
        // Runs generalClickListener as a record-button click, so the recording state decides
        // between record and stop.
        recordButton.performClick();
    }

    /**
     * These toggle only clickability, not visibility or icons.
     */
    public void disableRecordButton() {recordButton.setClickable(false);}
    public void enableRecordButton() {recordButton.setClickable(true);}
    public void disableFlashButton() {flashButton.setClickable(false);}
    public void enableFlashButton() {flashButton.setClickable(true);}
    public void showSwitchCameraButton() {switchCameraButton.setVisibility(VISIBLE);}

    /**
     * Hides switch-camera and makes the top-row buttons unclickable; record and switch-mode stay
     * active. No method here makes timer, filter, frame or blending clickable again.
     */
    public void disableWhileRecording()
    {
        switchCameraButton.setVisibility(INVISIBLE);
        disableFlashButton();
        timerButton.setClickable(false);
        filterButton.setClickable(false);
        frameButton.setClickable(false);
        blendingButton.setClickable(false);
    }

    public TextView getTextDuration()
    {
        return durationText;
    }

    /**
     * After this, the record button shows a share icon and the switch-camera button a delete icon,
     * matching the stop and delete actions in generalClickListener.
     */
    public void showRecordingControls()
    {
        recording = true;
        recordButton.setImageResource(R.drawable.ic_share_48);
        switchCameraButton.setImageResource(R.drawable.ic_delete_48);
        switchCameraButton.setVisibility(VISIBLE);
    }

    public void showDurationDisplay()
    {
        // The duration text takes over the space of the switch-mode button, so mode can no longer
        // be changed from the menu.
        switchModeButton.setVisibility(INVISIBLE);
        durationText.setVisibility(VISIBLE);
    }

    public void setHasPremium(boolean hasPremium)
    {
        // Without premium, the frame set for the current mode gets the premium click listener and
        // its locked icon. For example, in photo mode frame4sButton shows
        // layout_quadruple_center_lock and a click reports
        // onPremiumFrameSelected(R.id.iv_frame_4s).
        premium = hasPremium;
        if (!premium)
        {
            if (mode == SplitCameraActivity.OperationType.OPERATION_VIDEO) {
                for (ImageView iv : basicFrameButtons) {
                    iv.setOnClickListener(premiumFrameClickListener);
                    iv.setImageResource((Integer) iv.getTag(frameMenuId));
                }
            }

            else if (mode == SplitCameraActivity.OperationType.OPERATION_PHOTO) {
                for (ImageView iv : photoFrameButtons) {
                    iv.setOnClickListener(premiumFrameClickListener);
                    iv.setImageResource((Integer)iv.getTag(frameMenuId));
                }
            }
            // Returning here skips the unlocking branch below.
            return;
        }

        // With premium, the same set becomes clickable and shows its plain icon from the
        // blendingMenuId tag. The branch uses the mode stored at call time.
        if (mode == SplitCameraActivity.OperationType.OPERATION_VIDEO) {
            for (ImageView iv : basicFrameButtons) {
                iv.setClickable(true);
                iv.setImageResource((Integer)iv.getTag(blendingMenuId));
            }
        }

        else if (mode == SplitCameraActivity.OperationType.OPERATION_PHOTO) {
            for (ImageView iv : photoFrameButtons) {
                iv.setClickable(true);
                iv.setImageResource((Integer)iv.getTag(blendingMenuId));
            }
        }
    }

    /**
     * Updates icons only and does not notify the listener. Video mode removes the multi-frame
     * buttons from the layout. Photo mode shows them again.
     */
    public void setMode(SplitCameraActivity.OperationType mode)
    {
        // In photo mode the record button shows a photo icon and the switch-mode button offers
        // video; video mode does the reverse.
        if (mode == SplitCameraActivity.OperationType.OPERATION_PHOTO)
        {
            recordButton.setImageResource(R.drawable.btn_photo);
            switchModeButton.setImageResource(R.drawable.ic_video_48);

            for (ImageView iv : multiFrameButtons) {
                iv.setVisibility(VISIBLE);
            }
        }
        else if (mode == SplitCameraActivity.OperationType.OPERATION_VIDEO)
        {
            recordButton.setImageResource(R.drawable.btn_start_record);
            switchModeButton.setImageResource(R.drawable.ic_photo_48);

            for (ImageView iv : multiFrameButtons) {
                iv.setVisibility(GONE);
            }
        }
        // Stored last, so the next switch-mode click toggles from this new value; the listener is
        // not notified.
        this.mode = mode;

    }


    public void setOnToolMenuViewListener(ToolMenuListener listener)
    {
        // Replaces any earlier listener; null is accepted, since every callback site checks for
        // it.
        this.listener = listener;
    }

    public void setRecordButtonImage(int imageSource)
    {
        // Overrides the icon set by setMode or showRecordingControls until one of them runs again.
        recordButton.setImageResource(imageSource);
    }
}
