/*
 * Runs raw integer samples through a native analysis library that keeps its per-user state in a
 * byte-array profile, and saves that profile to a file in a configurable directory. Calling init
 * picks the directory and startAlgorithm loads or creates the profile. inputData then buffers
 * samples and hands fixed-size blocks to cal, which takes an FFT, calls the native step, keeps the
 * returned profile, saves it at set counts and notifies the listener. The lifecycle state, user
 * name and directory are static, so every instance shares them. The getters read values out of the
 * current profile and mostly return -1 when none is loaded.
 */
package com.welnelix.esalgosdkb;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.welnelix.esalgosdkb.esalgosupport.AlgoListener;
import com.welnelix.esalgosdkb.esalgosupport.MathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

public final class ESAlgoSDKB {
    private static final String TAG = "ESApp";
    /**
     * Built once when the class loads, from the external storage root; it is used until
     * init(String) replaces dir.
     */
    private static final String DEF_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ESAlgoSDKB" + File.separator + "dict";
    /**
     * Appended to the user name to form the profile file name, so user "u1" maps to dir/u1_b.bin.
     */
    private static final String PROFILE_SUFFIX = "_b.bin";

    static {
        // Loads the library once when the class initialises, before any native method below can
        // run.
        System.loadLibrary("ESAlgoSDKB");
    }

    /**
     * Counts the blocks processed since the last startAlgorithm; cal uses it to decide when to
     * save the profile.
     */
    private volatile long calTime = 0;
    /**
     * Profile bytes passed to every native call; it stays null until startAlgorithm has loaded or
     * created one.
     */
    private byte[] userProfile;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so instances
     * must be built on a thread that has one.
     */
    private Handler handler = new Handler();
    /**
     * Static and shared by all instances; it names the file that is saved, deleted and reloaded on
     * restart.
     */
    public static String currentUserName = "";
    /**
     * Holds samples until a full block is ready for cal.
     */
    private volatile LinkedList<Integer> rawDataBuffer = new LinkedList<>();
    /**
     * Block size for cal; inputData sets it to 256 before each check, so the blocks it sends hold
     * 256 samples.
     */
    private static int STORE_ONE_RAW_DATA_LEN = 512;

    private static String dir = DEF_FOLDER_PATH;

    private static String getDir() {
        return dir;
    }


    public enum STATE {
        STOP("stop"),
        PAUSE("pause"),
        WORKING("working");
        String des;

        STATE(String des) {
            this.des = des;
        }

        public String getDes() {
            return des;
        }
    }

    public synchronized long getCalTime() {
        return calTime;
    }

    /**
     * Static, so starting, pausing or stopping any instance changes the state seen by all of them.
     */
    private static volatile STATE algoState = STATE.STOP;

    private static synchronized void setAlgoState(STATE state) {
        algoState = state;
    }

    public static synchronized boolean isAlgoWorking() {
        return algoState.equals(STATE.WORKING);
    }

    public static synchronized boolean isAlgoPausing() {
        return algoState.equals(STATE.PAUSE);
    }

    public static void init(){
        // Resets to the default folder even if a custom one was set earlier.
        dir = DEF_FOLDER_PATH;
        ensureDirExist(dir);
    }

    /**
     * Call this before startAlgorithm, because the profile path is built from dir when the profile
     * is loaded.
     */
    public static void init(String directoryPath){
        dir = directoryPath;
        ensureDirExist(dir);
    }

    /**
     * The state is set to STOP first, so cal ignores data while the profile loads; it becomes
     * WORKING only once the profile is ready.
     */
    public synchronized void startAlgorithm(String userName) {
        setAlgoState(STATE.STOP);
        ESAlgoSDKB.currentUserName = userName;
        calTime = 0;
        ensureUserProfileData(userName);
        setAlgoState(STATE.WORKING);
        notifyAlgoStateChange(algoState);
    }

    /**
     * Buffer and profile are kept; inputData still consumes blocks during a pause, but cal returns
     * early, so those samples are dropped.
     */
    public synchronized void pauseAlgorithm() {
        setAlgoState(STATE.PAUSE);
        notifyAlgoStateChange(algoState);
    }

    public synchronized void resumeAlgorithm() {
        // Only a paused run resumes; a stopped one needs startAlgorithm.
        if (isAlgoPausing()) {
            setAlgoState(STATE.WORKING);
            notifyAlgoStateChange(algoState);
        }
    }

    public synchronized void stopAlgorithm() {
        setAlgoState(STATE.STOP);
        // Clears buffered samples so a later start does not mix in old ones; the in-memory profile
        // is kept.
        rawDataBuffer.clear();
        notifyAlgoStateChange(algoState);
    }


    /**
     * Stops at once, then after 1000 ms on the handler's thread deletes the saved file and starts
     * again with the current user name, which makes ensureUserProfileData build a fresh profile.
     */
    public  void restartAlgo() {
        stopAlgorithm();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteCurrentUserProfileFile();
                startAlgorithm(currentUserName);
                Log.d(TAG, "restart algo finished");

            }
        }, 1000);
    }


    public void deleteCurrentUserProfileFile() {
        // An empty name skips the delete; the log records whether File.delete succeeded.
        if (!TextUtils.isEmpty(currentUserName)) {
            Log.d(TAG, "deleted: " + new File(getDataFileName(currentUserName)).delete());
        }
    }


    private static void ensureDirExist(String dir) { //保证文件夹存在
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            file.isDirectory();
        }
    }

    /**
     * A missing file is created and filled with a profile sized and initialised by the native
     * code; an existing file is read into a buffer of the native profile size.
     */
    private void ensureUserProfileData(String currentUserName) {
        File f = new File(getDataFileName(currentUserName));

        // Creates the parent folder here as well, so loading works even if init was never called.
        if (!f.getParentFile().exists() || !f.getParentFile().isDirectory()) {
            f.getParentFile().mkdirs();
        }
        if (!f.exists()) {
            try {
                if (f.createNewFile()) {
                    userProfile = new byte[nativeGetFatigueProfileSize()];
                    Profile pro = nativeFatigueWorkingSpaceInit(userProfile, userProfile.length);
                    userProfile = pro.getProfile();

                    try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
                        fileOutputStream.write(userProfile);
                        fileOutputStream.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "create new profile file or init file ERROR!");
            }
        } else {
            try {
                //读取profile 并赋值
                userProfile = new byte[nativeGetFatigueProfileSize()];

                int read;
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
                    // A single read returns -1 for an empty file, or may return fewer bytes than
                    // the profile size; both fail the length check below.
                    read = in.read(userProfile);
                }
                // An empty or cut-short file holds no whole profile, so a fresh one is initialised.
                if (read != userProfile.length) {
                    userProfile = nativeFatigueWorkingSpaceInit(userProfile, userProfile.length).getProfile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (userProfile != null){
            Log.e(TAG, "user profile is ready");
        } else {
            Log.e(TAG, "ERROR: init fail! user profile is NULL!");
        }
    }


    private void updateProfileFile(final String currentUserName, Profile profile) {
        File f = new File(getDataFileName(currentUserName));
        // The profile goes to a temporary file first and replaces the saved one only once it is
        // fully written, so a failed write leaves the last saved profile in place.
        File tmp = new File(f.getPath() + ".tmp");
        // The copy keeps the bytes being written fixed even if the profile array changes
        // meanwhile.
        byte[] source = profile.getProfile().clone();
        try {
            // Removes a temporary file left by an earlier failed write before a new one is made.
            if (tmp.exists()) {
                tmp.delete();
            }

            // The file is rewritten only while the shared state is WORKING.
            if (!tmp.exists() && isAlgoWorking() && tmp.createNewFile()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(tmp)) {
                    fileOutputStream.write(source);
                    fileOutputStream.flush();
                }
                // Moves the finished temporary file onto the profile path.
                tmp.renameTo(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Update profile file or init file ERROR!", e);
        }
    }

    private String getDataFileName(String fileName) {
        // For example, dir "/d" and name "u1" give "/d/u1_b.bin".
        return getDir() + File.separator + fileName + PROFILE_SUFFIX;
    }


    public void setAlgoListener(AlgoListener l) {
        // A null argument is ignored and the current listener kept; clearAlgoListener is the way
        // to remove it.
        if (l != null) this.algoListener = l;
    }
    public void clearAlgoListener(){
        this.algoListener =null;
    }
    /**
     * The default listener does nothing, so notifications are safe to send before setAlgoListener
     * is called.
     */
    private AlgoListener algoListener = new AlgoListener() {
        @Override
        public void stateChange(STATE newState) {
        }

        @Override
        public void onWave(float[] spectrum, Map<String, Float> spectrumOfDelta, Map<String, Float> spectrumOfWide) {
        }

        @Override
        public void gotResult(long mCalTime) {
        }
    };

    public synchronized void clearDataCache() {
        rawDataBuffer.clear();
    }


    /**
     * For example, 200 buffered plus 100 new gives 300, so the oldest 256 go to cal and 44 remain.
     * Only one block is taken per call, so 600 samples fed into an empty buffer leave 344 for
     * later calls.
     */
    public synchronized void inputData(int[] rawData) {
        if (rawData == null) return;
        for (int b : rawData) {
            rawDataBuffer.offer(b);
        }
        STORE_ONE_RAW_DATA_LEN = 256;
        if (rawDataBuffer.size() >= STORE_ONE_RAW_DATA_LEN) {
            int[] tmp = new int[STORE_ONE_RAW_DATA_LEN];

            for (int i = 0; i < STORE_ONE_RAW_DATA_LEN; i++) {
                tmp[i] = rawDataBuffer.get(i);
            }

            for (int i = 0; i < STORE_ONE_RAW_DATA_LEN; i++) {
                rawDataBuffer.remove(0);
            }
            cal(tmp);
        }
    }

    public synchronized void cal(final int[] rawData) {
        // Blocks are skipped unless the state is WORKING, and skipped blocks do not advance
        // calTime.
        if (!isAlgoWorking() || rawData == null) {
            return;
        }
        if (userProfile == null) {
            Log.e(TAG, "ERROR in cal function ! user profile is NULL !");
            return;
        }
        calTime++;
        // The spectrum is computed in Java and passed to the native step together with the raw
        // samples.
        float[] sp = MathUtils.calFft(rawData);

        Profile profile = null;
        try {
            profile = nativeCal(sp, rawData, rawData.length, userProfile, userProfile.length);
        } catch (Exception e) {
            Log.e(TAG, "cal: native fail!", e);
            e.printStackTrace();
        }
        // If the native step fails, the previous profile is kept and wrapped with the current
        // fatigue value, so the save and notify steps still run.
        if (profile == null) {
            Log.e(TAG, "cal: fail once ");
            profile = new Profile(userProfile, getFatigue());
        } else {
            // Cloning keeps userProfile separate from the array held by the returned Profile.
            userProfile = profile.getProfile().clone();
        }

        // Saves every 60th block: counts 60, 120 and 180 save, and 90 does not. A count of 120 is
        // also a multiple of 60, so the first branch matches the second.
        if (calTime == 120) {
            updateProfileFile(currentUserName, profile);
        } else if (calTime % 60 == 0) {
            updateProfileFile(currentUserName, profile);
        }

        // The listener receives the spectrum plus the two maps from calcWave, one with true and
        // one with false.
        notifyWave(sp, MathUtils.calcWave(sp, true), MathUtils.calcWave(sp, false));
        notifyAlgoGotResult(calTime);
    }

    private void notifyWave(float[] spectrum, Map<String, Float> spectrumOfDelta, Map<String, Float> spectrumOfWide) {
        // Reading the field once means a clearAlgoListener between the check and the call cannot
        // lead to a null call.
        AlgoListener listener = algoListener;
        if (listener != null)
            listener.onWave(spectrum, spectrumOfDelta, spectrumOfWide);
    }

    private void notifyAlgoGotResult(long mCalTime) {
        AlgoListener listener = algoListener;
        if (listener != null)
            listener.gotResult(mCalTime);
    }

    private void notifyAlgoStateChange(STATE newState) {
        AlgoListener listener = algoListener;
        if (listener != null)
            listener.stateChange(newState);
    }

    /* Get */
    public int getFatigue() {
        // Returns -1 when no profile is loaded; the getters below follow the same pattern.
        if (userProfile != null) {
            return nativeGetFatigue(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }

    public int getDrowsiness() {
        if (userProfile != null) {
            return nativeGetDrowsiness(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }

    public int getMeditation() {
        if (userProfile != null) {
            return nativeGetMeditation(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }

    public int getAttention() {
        if (userProfile != null) {
            return nativeGetAttention(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }


    public int getVigilance() {
        if (userProfile != null) {
            return nativeGetVigilanceResult(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }

    public int getFeedback() {
        if (userProfile != null) {
            return nativeGetFeedback(userProfile, userProfile.length);
        } else {
            return -1;
        }
    }

    /**
     * With no profile this returns four -1 values; otherwise it returns whatever array the native
     * call gives.
     */
    public int[] getAllIndex() {
        if (userProfile != null) {
            return nativeGetAllFeatures(userProfile, userProfile.length);
        } else {
            Log.e(TAG, "getAllIndex fail, user profile is NULL!");
            return new int[]{-1, -1, -1, -1};
        }
    }

    public void setNumeratorStart(int value) {
        // Does nothing until a profile is loaded.
        if (userProfile != null) {
            nativeSetNumeratorStart(userProfile, userProfile.length, value);
        }
    }

    public void setNumeratorEnd(int value) {
        if (userProfile != null) {
            nativeSetNumeratorEnd(userProfile, userProfile.length, value);
        }
    }

    public void setDenominatorStart(int value) {
        if (userProfile != null) {
            nativeSetDenominatorStart(userProfile, userProfile.length, value);
        }
    }

    public void setDenominatorEnd(int value) {
        if (userProfile != null) {
            nativeSetDenominatorEnd(userProfile, userProfile.length, value);
        }
    }

    /**
     * Unlike the setters, this has no null check, so call it only after startAlgorithm has loaded
     * a profile; the same holds for the three getters below.
     */
    public int getNumeratorStart() {
        return nativeGetNumeratorStart(userProfile, userProfile.length);
    }

    public int getNumeratorEnd() {
        return nativeGetNumeratorEnd(userProfile, userProfile.length);
    }

    public int getDenominatorStart() {
        return nativeGetDenominatorStart(userProfile, userProfile.length);
    }

    public int getDenominatorEnd() {
        return nativeGetDenominatorEnd(userProfile, userProfile.length);
    }

    public void resetIndex() {
        // Also needs a loaded profile, because it reads userProfile.length directly.
        nativeResetFeatureCharisristic(userProfile, userProfile.length);
    }

    private native int nativeGetAttention(byte[] profile, int profileLen);

    private native int nativeGetDrowsiness(byte[] profile, int profileLen);

    private native int nativeGetMeditation(byte[] profile, int profileLen);

    private native int nativeGetFatigue(byte[] profile, int profileLen);

    private native int nativeGetVigilanceResult(byte[] profile, int profileLen);

    private native int nativeGetFeedback(byte[] profile, int profileLen);

    private native void nativeSetNumeratorStart(byte[] profile, int profileLen, int value);

    private native void nativeSetNumeratorEnd(byte[] profile, int profileLen, int value);

    private native void nativeSetDenominatorStart(byte[] profile, int profileLen, int value);

    private native void nativeSetDenominatorEnd(byte[] profile, int profileLen, int value);

    private native int nativeGetNumeratorStart(byte[] profile, int profileLen);

    private native int nativeGetNumeratorEnd(byte[] profile, int profileLen);

    private native int nativeGetDenominatorStart(byte[] profile, int profileLen);

    private native int nativeGetDenominatorEnd(byte[] profile, int profileLen);


    private native int[] nativeGetAllFeatures(byte[] profile, int profileLen);

    private native void nativeResetFeatureCharisristic(byte[] profile, int profileLen);

    /**
     * The returned Profile's getProfile holds the initialised bytes that become userProfile.
     */
    private native Profile nativeFatigueWorkingSpaceInit(byte[] fatigueProfile, int profileLen);

    /**
     * Used both to size new profiles and to check that a saved file holds a whole one.
     */
    private native int nativeGetFatigueProfileSize();

    /**
     * The returned Profile holds the updated profile bytes; cal treats a null result or an
     * exception as a failed block.
     */
    private native Profile nativeCal(float[] spectrum, int[] rawData, int rawDataLen, byte[] inputProfile, int inputProfileLen);

}
