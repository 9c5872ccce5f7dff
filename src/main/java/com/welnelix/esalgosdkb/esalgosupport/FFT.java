/*
 * Recursive Cooley-Tukey transform. fft splits the input into even and odd indices, transforms
 * each half, and joins them with twiddle factors. ifft reuses fft through conjugation.
 */
package com.welnelix.esalgosdkb.esalgosupport;

/**
 * Radix-2 fast Fourier transform; the input length must be a power of two.
 */
public class FFT {

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        // Only odd lengths are caught here. An even length such as 6 recurses to length 3 and
        // throws there.
        if (n % 2 != 0) {
            throw new IllegalArgumentException("length is not a power of 2: " + n);
        }
        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k];
        }
        Complex[] even = fft(half);
        for (int k = 0; k < n / 2; k++) {
            // The even-index call has already returned its own array, so half can be refilled with
            // the odd-index elements.
            half[k] = x[2 * k + 1];
        }
        Complex[] odd = fft(half);
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            double angle = -2 * Math.PI * k / n;
            Complex wk = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(wk);
            // Butterfly step: one twiddle product gives both y[k] and y[k+n/2], with opposite
            // signs, since w^(k+n/2) = -w^k.
            y[k + n / 2] = even[k].minus(wk);
        }
        return y;
    }

    public static Complex[] ifft(Complex[] x) {
        int n = x.length;
        Complex[] y = new Complex[n];
        for (int i = 0; i < n; i++) {
            y[i] = x[i].conjugate();
        }
        y = fft(y);
        for (int i = 0; i < n; i++) {
            // Conjugating the result again and dividing by n gives the inverse, ifft(x) =
            // conj(fft(conj(x)))/n.
            y[i] = new Complex(y[i].re() / n, -y[i].im() / n);
        }
        return y;
    }
}
