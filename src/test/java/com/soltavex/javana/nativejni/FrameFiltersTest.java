/*
 * Checks the native compositing calls on solid 48x24 RGBA Mats. Each split writes into d, taking
 * pixels from its sources by region. The blend median places the boundary and the blend threshold
 * softens it. Blend settings persist across calls, and ResetState clears them before every test.
 */
package com.soltavex.javana.nativejni;

import static com.soltavex.javana.nativejni.JavanaNativeInterface.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

/** The native split layouts, blend state and pixel filters on solid RGBA frames of 48x24. */
@RunWith(RobolectricTestRunner.class)
public class FrameFiltersTest {
    static final int W = 48, H = 24;
    static final Scalar R = new Scalar(255, 0, 0, 255), G = new Scalar(0, 255, 0, 255),
            B = new Scalar(0, 0, 255, 255), WH = new Scalar(255, 255, 255, 255);
    Mat r, g, b, wh, d;

    @Before
    public void setUp() {
        ensureLoaded();
        ResetState();
        r = solid(R); g = solid(G); b = solid(B); wh = solid(WH); d = new Mat();
    }

    static Mat solid(Scalar c) {
        return new Mat(H, W, CvType.CV_8UC4, c);
    }

    /** Asserts pixel (at[2i], at[2i+1]) of m has colour c[i]. */
    static void expect(Mat m, int[] at, Scalar... c) {
        // at holds x, y pairs while Mat.get takes row then column, so the two are swapped; a delta
        // of 0 demands exact values.
        for (int i = 0; i < c.length; i++)
            assertArrayEquals("pixel " + at[2 * i] + "," + at[2 * i + 1], c[i].val, m.get(at[2 * i + 1], at[2 * i]), 0);
    }

    @Test
    public void twoPartSplitsFollowTheMedian() {
        SplitVertical(r.nativeObj, g.nativeObj, d.nativeObj);
        assertEquals(CvType.CV_8UC4, d.type());
        // With the median at 0.5, the split falls between columns 23 and 24 of 48.
        expect(d, new int[] {0, 0, 23, 23, 24, 0, 47, 23}, R, R, G, G);
        SplitHorizontal(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {47, 11, 0, 12}, R, G);
        // Diagonal puts the first source top-left and the second bottom-right; Diagonal2 mirrors
        // this to top-right and bottom-left.
        SplitDiagonal(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {0, 0, 47, 23}, R, G);
        SplitDiagonal2(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {47, 0, 0, 23}, R, G);
        // A median of 0.25 moves the split to column 12 (48 * 0.25).
        SetBlendMedian(0.25f);
        SplitVertical(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {11, 0, 12, 0}, R, G);
    }

    @Test
    public void threeAndFourPartSplitsUseEvenParts() {
        // Thirds of 48 are 16 columns, so the probes 15|16 and 31|32 straddle the two boundaries;
        // thirds of 24 rows are 8 each.
        SplitVertical3(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {15, 5, 16, 5, 31, 5, 32, 5}, R, G, G, B);
        SplitHorizontal3(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {5, 4, 5, 12, 5, 20}, R, G, B);
        // Quarters of 48 are 12 columns and quarters of 24 are 6 rows; each probe sits inside one
        // part.
        SplitVertical4(r.nativeObj, g.nativeObj, b.nativeObj, wh.nativeObj, d.nativeObj);
        expect(d, new int[] {6, 5, 18, 5, 30, 5, 42, 5}, R, G, B, WH);
        SplitHorizontal4(r.nativeObj, g.nativeObj, b.nativeObj, wh.nativeObj, d.nativeObj);
        expect(d, new int[] {5, 3, 5, 9, 5, 15, 5, 21}, R, G, B, WH);
        SplitSquare4(r.nativeObj, g.nativeObj, b.nativeObj, wh.nativeObj, d.nativeObj);
        expect(d, new int[] {12, 6, 36, 6, 12, 18, 36, 18}, R, G, B, WH);
        // In the mixed layouts, the part named alone takes a full half: the top, bottom, left or
        // right in these four calls.
        SplitHorizontal1Vertical2(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {24, 6, 12, 18, 36, 18}, R, G, B);
        SplitHorizontal2Vertical1(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {12, 6, 36, 6, 24, 18}, R, G, B);
        SplitVertical1Horizontal2(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {12, 12, 36, 6, 36, 18}, R, G, B);
        SplitVertical2Horizontal1(r.nativeObj, g.nativeObj, b.nativeObj, d.nativeObj);
        expect(d, new int[] {12, 6, 12, 18, 36, 12}, R, G, B);
    }

    @Test
    public void blendStateIsKeptAndReset() {
        SetBlendMedianTripleLinear(10f, 5);
        // The expected linear values fit step / (steps - 1): 2 / 4 = 0.5 and 4 / 4 = 1.
        assertEquals(0.5f, GetBlendMedianTripleLinear(2), 1e-6);
        assertEquals(1f, GetBlendMedianTripleLinear(4), 1e-6);
        // The non-linear values fit (base^(step / (steps - 1)) - 1) / (base - 1). Base 10 at step
        // 1 of 3 gives (sqrt(10) - 1) / 9, and base 2 gives sqrt(2) - 1.
        SetBlendMedianTripleNonLinear(10f, 3);
        assertEquals((Math.sqrt(10) - 1) / 9, GetBlendMedianTripleNonLinear(1), 1e-6);
        SetBlendMedianQuadNonLinear(2f, 3);
        assertEquals(Math.sqrt(2) - 1, GetBlendMedianQuadNonLinear(1), 1e-6);

        // A threshold of 10 leaves the ends pure but mixes both colours around the boundary, with
        // red falling from column 20 through 24 to 28.
        SetBlendThreshold(10);
        SplitVertical(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {0, 0, 47, 0}, R, G);
        double[] mid = d.get(0, 24);
        assertTrue(mid[0] > 0 && mid[0] < 255 && mid[1] > 0 && mid[1] < 255);
        assertTrue(d.get(0, 20)[0] > mid[0] && mid[0] > d.get(0, 28)[0]);

        SetBlendMedian(0.25f);
        // After ResetState the median is back at 0.5 and the threshold no longer applies, as the
        // hard edge at 23|24 shows.
        ResetState();
        assertEquals(0.5f, GetBlendMedianTripleLinear(4), 0);
        SplitVertical(r.nativeObj, g.nativeObj, d.nativeObj);
        expect(d, new int[] {23, 0, 24, 0}, R, G);
    }

    @Test
    public void pixelFilters() {
        Mat half = solid(new Scalar(255, 0, 0, 128));
        Negative(half.nativeObj, d.nativeObj);
        expect(d, new int[] {3, 3}, new Scalar(0, 255, 255, 128));
        // AddTransparency changes its first Mat in place. With 51, red becomes 255 * (1 - 51/255)
        // = 204 and blue becomes 51, while alpha stays 255.
        AddTransparency(r.nativeObj, b.nativeObj, 51);
        expect(r, new int[] {3, 3}, new Scalar(204, 0, 51, 255));
        SetNull(g.nativeObj, d.nativeObj);
        assertEquals(g.size(), d.size());
        expect(d, new int[] {0, 0, 47, 23}, new Scalar(0, 0, 0, 255), new Scalar(0, 0, 0, 255));
    }
}
