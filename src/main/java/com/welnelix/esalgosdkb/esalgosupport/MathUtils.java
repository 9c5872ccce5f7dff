/*
 * Turns integer samples into FFT magnitude spectra, band-pass filters samples in the frequency
 * domain, and sums or averages spectrum bins into named bands stored under the Greek-letter keys
 * defined here. It relies on FFT and Complex for the transforms.
 */
package com.welnelix.esalgosdkb.esalgosupport;

import java.util.HashMap;

public class MathUtils {
    public final static String DELTA = "δ";
    public final static String THETA = "θ";
    public final static String ALPHA = "α";
    public final static String SMR = "SMR";
    public final static String BETA_N = "β-";
    public final static String BETA_P = "β+";
    public final static String GAMMA_N = "γ-";
    public final static String GAMMA_P = "γ+";

    public MathUtils() {
    }

    /**
     * Sums spectrum bins into bands:
     * [0, 3) δ
     * [3, 7) θ
     * [7, 11) α
     * [11, 15) SMR
     * [15, 20) β-
     * [20, 30) β+
     * [30, 40) γ-
     * [40, 100) γ+
     */
    public static HashMap<String, Float> calcWave(float[] src, boolean isAverage) {
        float delta = 0;
        for (int i = 0; i < 3; i++) {
            delta += src[i];
        }
        float theta = 0;
        for (int i = 3; i < 7; i++) {
            theta += src[i];
        }
        float alpha = 0;
        for (int i = 7; i < 11; i++) {
            alpha += src[i];
        }
        float smr = 0;
        for (int i = 11; i < 15; i++) {
            smr += src[i];
        }
        float betaN = 0;
        for (int i = 15; i < 20; i++) {
            betaN += src[i];
        }
        float betaP = 0;
        for (int i = 20; i < 30; i++) {
            betaP += src[i];
        }
        float gammaN = 0;
        for (int i = 30; i < 40; i++) {
            gammaN += src[i];
        }
        float gammaP = 0;
        for (int i = 40; i < 100; i++) {
            gammaP += src[i];
        }

        // Divides each sum by the number of bins in its band, for example 60 bins for γ+. If every
        // bin holds 2, δ sums to 6 and averages to 2.
        if (isAverage) {
            delta /= 3;
            theta /= 4;
            alpha /= 4;
            smr /= 4;
            betaN /= 5;
            betaP /= 10;
            gammaN /= 10;
            gammaP /= 60;
        }

        HashMap<String, Float> ret = new HashMap<>();
        ret.put(DELTA, delta);
        ret.put(THETA, theta);
        ret.put(ALPHA, alpha);
        ret.put(SMR, smr);
        ret.put(BETA_N, betaN);
        ret.put(BETA_P, betaP);
        ret.put(GAMMA_N, gammaN);
        ret.put(GAMMA_P, gammaP);
        return ret;
    }


    /**
     * Treats each sample as a real number, runs the FFT and returns each bin's magnitude, so the
     * bin 3+4i gives 5. The output has as many elements as the FFT result.
     */
    public static float[] calFft(int[] src) {
        Complex[] x = new Complex[src.length];

        for (int i = 0; i < x.length; i++) {
            x[i] = new Complex(src[i], 0);
        }

        Complex[] y = FFT.fft(x);
        float[] ret = new float[y.length];
        for (int i = 0; i < y.length; i++) {
            ret[i] = (float) Math.hypot(y[i].re(), y[i].im());
        }

        return ret;
    }

    /**
     * The float samples are cast to int, which cuts off the fraction toward zero, so 2.9 becomes 2
     * and -2.9 becomes -2.
     */
    public static float[] getIFft(float[] src, float higher, float lower, int samplingRate) {
        Complex[] x = new Complex[src.length];

        for (int i = 0; i < x.length; i++) {
            x[i] = new Complex((int) src[i], 0);
        }

        Complex[] y = FFT.fft(x);

        Complex[] ys = new Complex[y.length];
        for (int i = 0; i < y.length; i++) {
            // Keeps only bins strictly between lower·rate and higher·rate. For example, lower 0.5,
            // higher 2 and rate 10 keep bins 6 to 19, and all others are set to zero.
            if ((i < higher * samplingRate) && (i > lower * samplingRate)) {
                ys[i] = y[i];
            } else {
                ys[i] = new Complex(0, 0);
            }
        }

        Complex[] iY = FFT.ifft(ys);
        float[] ret = new float[iY.length];

        // Only the real part of each inverse-FFT value is returned; the imaginary part is dropped.
        for (int i = 0; i < iY.length; i++) {
            ret[i] = (float) iY[i].re();
        }

        return ret;
    }
}
