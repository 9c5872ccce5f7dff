/*
 * Feeds ESAlgoSDKB integer samples and watches its listener, where one result and one wave
 * callback arrive per 256 samples, counted across inputData calls. setUp points init at a fresh
 * folder and starts user1, whose profile file user1_b.bin the tests read. The tests cover how
 * scores shift with the input's frequency and how input is dropped while paused or stopped. They
 * also cover when the profile is rewritten and the default for an empty profile.
 */
package com.welnelix.esalgosdkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welnelix.esalgosdkb.esalgosupport.AlgoListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The algorithm with the native stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class ESAlgoSDKBTest {
    /**
     * A new folder per test, so profiles written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Long> results = new ArrayList<>();
    private final List<Map<String, Float>> waves = new ArrayList<>();
    private final List<float[]> spectra = new ArrayList<>();
    private ESAlgoSDKB algo;

    @Before
    public void setUp() {
        ESAlgoSDKB.init(folder.getRoot().getAbsolutePath());
        algo = new ESAlgoSDKB();
        algo.setAlgoListener(new AlgoListener() {
            public void gotResult(long calTime) {
                results.add(calTime);
            }

            public void stateChange(ESAlgoSDKB.STATE state) {
            }

            public void onWave(float[] spectrum, Map<String, Float> bands, Map<String, Float> ratios) {
                waves.add(bands);
                spectra.add(spectrum);
            }
        });
        algo.startAlgorithm("user1");
    }

    /** 256 samples of a sine at the given frequency (one bin a hertz). */
    private static int[] sine(double hz, int count) {
        int[] s = new int[count];
        for (int i = 0; i < count; i++) {
            s[i] = (int) (200 * Math.sin(2 * Math.PI * hz * i / 256));
        }
        return s;
    }

    @Test
    public void resultsFollowTheInput() {
        algo.inputData(sine(9, 200));
        assertTrue(results.isEmpty());
        // 200 + 56 = 256 samples complete the first window, which yields one result with calTime
        // 1.
        algo.inputData(sine(9, 56));
        assertEquals(List.of(1L), results);
        int alphaMeditation = algo.getMeditation();
        int alphaAttention = algo.getAttention();
        // Four windows at bin 22 lower meditation and raise attention compared with the bin-9
        // window.
        for (int i = 0; i < 4; i++) {
            algo.inputData(sine(22, 256));
        }
        assertTrue(alphaMeditation > algo.getMeditation());
        assertTrue(alphaAttention < algo.getAttention());
        assertEquals(5, waves.size());
        assertTrue(waves.get(0).get("α") > waves.get(4).get("α"));
        float[] sp = spectra.get(0);
        // The α band value is the mean of spectrum bins 7 to 10.
        assertEquals((sp[7] + sp[8] + sp[9] + sp[10]) / 4, waves.get(0).get("α"), 1e-3f);
        assertNotEquals(algo.getFatigue(), -1);
    }

    @Test
    public void pausedInputIsDroppedUntilResumed() {
        algo.pauseAlgorithm();
        algo.inputData(sine(9, 256));
        algo.resumeAlgorithm();
        algo.inputData(sine(9, 256));
        algo.stopAlgorithm();
        // Input after stopAlgorithm is dropped as well, so only the window fed between resume and
        // stop produces a result.
        algo.inputData(sine(9, 256));
        assertEquals(List.of(1L), results);
    }

    @Test
    public void profileIsWrittenAtTheSixtiethResult() throws Exception {
        File profile = new File(folder.getRoot(), "user1_b.bin");
        byte[] initial = java.nio.file.Files.readAllBytes(profile.toPath());
        // Fifty-nine windows leave the profile as it was at start; the sixtieth result rewrites
        // it.
        for (int i = 0; i < 59; i++) {
            algo.inputData(sine(9, 256));
        }
        assertTrue(java.util.Arrays.equals(initial, java.nio.file.Files.readAllBytes(profile.toPath())));
        algo.inputData(sine(9, 256));
        assertTrue(!java.util.Arrays.equals(initial, java.nio.file.Files.readAllBytes(profile.toPath())));
        algo.setNumeratorStart(3);
        assertEquals(3, algo.getNumeratorStart());
    }

    @Test
    public void anEmptyProfileFileGivesAFreshProfile() throws Exception {
        assertTrue(new File(folder.getRoot(), "user2_b.bin").createNewFile());
        algo.startAlgorithm("user2");
        // An empty profile file gives a fresh profile, whose numeratorStart is 7.
        assertEquals(7, algo.getNumeratorStart());
    }
}
