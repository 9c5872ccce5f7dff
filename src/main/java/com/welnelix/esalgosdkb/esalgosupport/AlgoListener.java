/*
 * Callback interface that receives a long result, state changes, and a spectrum with two
 * name-to-value maps.
 */
package com.welnelix.esalgosdkb.esalgosupport;

import com.welnelix.esalgosdkb.ESAlgoSDKB;

import java.util.Map;

public interface AlgoListener {

    public void gotResult(long result);

    public void stateChange(ESAlgoSDKB.STATE state);

    public void onWave(float[] spectrum, Map<String, Float> waves, Map<String, Float> averageWaves);
}
