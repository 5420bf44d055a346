package com.soltavex.javana.split;

import android.app.Activity;

public class SplitCameraActivity extends Activity {
    public enum OperationType { OPERATION_VIDEO, OPERATION_PHOTO }

    public enum ColorEffect { FX_NORMAL, FX_GRAYSCALE }
}
