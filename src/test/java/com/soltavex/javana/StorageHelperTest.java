/*
 * Checks that StorageHelper returns the external cache directory and shows a toast only when free
 * space is under 60 MB.
 */
package com.soltavex.javana;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Test
    public void returnsTheCacheDirAndWarnsOnlyBelow60MB() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getExternalCacheDir().getAbsolutePath();
        // 62914560 bytes is 60 x 1024 x 1024, expressed here in shadow blocks.
        int blocks60MB = 62914560 / ShadowStatFs.BLOCK_SIZE;

        // One block under the limit must give exactly one warning toast.
        ShadowStatFs.registerStats(dir, 100000, blocks60MB - 1, blocks60MB - 1);
        StorageHelper.init(context);
        assertEquals(1, ShadowToast.shownToastCount());

        ShadowToast.reset();
        // Exactly at the limit must give no toast.
        ShadowStatFs.registerStats(dir, 100000, blocks60MB, blocks60MB);
        assertEquals(dir, StorageHelper.getCachePath(context));
        StorageHelper.init(context);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
