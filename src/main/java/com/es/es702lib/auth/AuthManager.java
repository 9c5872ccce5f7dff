/*
 * Checks whether this app may run, either because its signing certificate's MD5 is in a built-in
 * list or because an auth blob is confirmed by the server or a saved record, and reports the
 * outcome to registered listeners. init must run first because it supplies the Context and Volley
 * queue that validate, the key builders and the preference calls depend on. validate decrypts the
 * caller's blob with key 1, then tries the saved record, the certificate list and finally an HTTP
 * POST. Results arrive as onAuth codes or an onResponse payload encrypted with key 2. Saved
 * records live in shared preferences, with both names and values encrypted with key 1.
 */
package com.es.es702lib.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.es.es702lib.R;
import com.es.es702lib.util.UtilSharedPreference;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
    private String TAG = getClass().getSimpleName();
    private Context context;
    private RequestQueue requestQueue;
    /**
     * When true, validate ignores a matching saved record and checks again.
     */
    private boolean isAlwaysAuth = false;
    /**
     * Chooses what notifyResponse sends: the encrypted payload through onResponse, or only
     * onAuth(0).
     */
    private boolean isSendDevice = false;
    private List<OnValidateListener> onValidateListenerList = new ArrayList<>();

    // MD5 digests of the signing certificates that are trusted without a server check
    private String[] saMd5 = new String[] {
            "e2b5891c4ed1eabe8edf02092fac1f8d",
            "49fe10d7d9028f3c2359505db0447841",
            "e07a8d8025b20c7664b91b46359402cd"
    };

    /**
     * Private so that the Holder instance is the only one.
     */
    private AuthManager() {}

    public static AuthManager getInstance() {
        return Holder.mInstance;
    }

    /**
     * Builds a new 11-byte array on each call, so a caller that changes its copy does not affect
     * later calls.
     */
    public byte[] getAuthCmd() {
        return new byte[] {
                (byte) 0xaa, (byte) 0xaa,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x05,
                (byte) 0x22,
                (byte) 0xe0,
                (byte) 0x02, (byte) 0x00, (byte) 0x00,
                (byte) 0xfb,
        };
    }

    /**
     * A trusted signing certificate reports success (code 0) straight away, without waiting for
     * validate.
     */
    public void init(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        if (checkAppMd5()) {
            notifyOnValidateCode(0);
        }
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called at most once per event.
     */
    public void addListener(OnValidateListener l) {
        if (l != null && !onValidateListenerList.contains(l)) {
            onValidateListenerList.add(l);
        }
    }

    public void removeListener(OnValidateListener l) {
        if (l != null) onValidateListenerList.remove(l);
    }

    private void notifyOnValidateCode(int code) {
        for (OnValidateListener l : onValidateListenerList) {
            l.onAuth(code);
        }
    }

    /**
     * Listeners get the payload only when isSendDevice is set; otherwise success is reported only
     * as onAuth(0).
     */
    private void notifyResponse(String res) {
        if (isSendDevice) {
            for (OnValidateListener l : onValidateListenerList) {
                if (l != null) l.onResponse(res);
            }
        } else {
            notifyOnValidateCode(0);
        }
    }

    /**
     * Codes sent to onAuth: 1 if init has not run, 2 if the blob cannot be decrypted or parsed or
     * its id is empty, 3 on a network error, -1 on a bad server reply, -2 if the reply is for
     * another id or device, otherwise the server's own nonzero code.
     */
    public void validate(String auth) {
        if (requestQueue == null) {
            notifyOnValidateCode(1);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        final String id;
        try {
            JSONObject object = new JSONObject(decrypt17(auth));
            id = object.getString("id");
            if (id.isEmpty()) {
                notifyOnValidateCode(2);
                return;
            }
            // A record saved earlier for this id and device skips the network step.
            if (checkAuth(id) && !isAlwaysAuth) {
                // The stored record is decrypted with key 1 and encrypted again with key 2, so
                // listeners get the same format as the server's data field.
                notifyResponse(encrypt27(decrypt17(UtilSharedPreference.getStringValue(context,
                        encrypt17(id + getPadId()), ""))));
                return;
            }
            // Adds this device's pad id, which the saved record and the server reply must both
            // match.
            object.put("pad", getPadId());
            if (checkAppMd5()) {
                saveAuth(id, object);
                notifyResponse(encrypt27(object.toString()));
                return;
            }
            // Only reached when there is no usable saved record and the certificate is not in the
            // list.
            params.put("content", encrypt17(object.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            notifyOnValidateCode(2);
            return;
        }

        // Volley calls one of these two listeners once the POST finishes.
        FormRequest request = new FormRequest("https://api.vendor.example/secret/auth/vr", params, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                String res = o.toString();
                try {
                    JSONObject jsonRes = new JSONObject(res);
                    int code = jsonRes.getInt("code");
                    if (code == 0) {
                        String info = jsonRes.getString("data");
                        JSONObject jsonObject = new JSONObject(decrypt27(info));
                        String responseId = jsonObject.getString("id");
                        String responsePad = jsonObject.getString("pad");
                        if (responseId.isEmpty() || responsePad.isEmpty()) {
                            notifyOnValidateCode(-1);
                            return;
                        }
                        // The server's data counts only if it repeats the requested id and this
                        // device's pad id.
                        if (responseId.equals(id) && responsePad.equals(getPadId())) {
                            saveAuth(id, jsonObject);
                            // The payload is forwarded still encrypted with key 2, as it came from
                            // the server.
                            notifyResponse(info);
                        } else {
                            notifyOnValidateCode(-2);
                        }
                    } else {
                        notifyOnValidateCode(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyOnValidateCode(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyOnValidateCode(-1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                notifyOnValidateCode(3);
            }
        });
        requestQueue.add(request);
    }

    /**
     * Because AES/ECB uses no IV, the same input always encrypts to the same text, so encrypted
     * preference names can be rebuilt to look entries up.
     */
    private String encrypt17(String data) throws Exception {
        return new String(Base64.encode(cryptAes(data.getBytes(),
                getKey1().getBytes(), Cipher.ENCRYPT_MODE, "PKCS7Padding"), Base64.NO_WRAP));
    }

    private String decrypt17(String data) throws Exception {
        return new String(cryptAes(Base64.decode(data, Base64.NO_WRAP), getKey1().getBytes(),
                Cipher.DECRYPT_MODE, "PKCS7Padding"));
    }

    private String encrypt27(String data) throws Exception {
        return new String(Base64.encode(cryptAes(data.getBytes(),
                getKey2().getBytes(), Cipher.ENCRYPT_MODE, "PKCS7Padding"), Base64.NO_WRAP));
    }

    private String decrypt27(String data) throws Exception {
        return new String(cryptAes(Base64.decode(data, Base64.NO_WRAP), getKey2().getBytes(),
                Cipher.DECRYPT_MODE, "PKCS7Padding"));
    }

    /**
     * Wraps the raw key bytes as an AES key. A key that is not 16, 24 or 32 bytes long makes init
     * throw, and callers catch that.
     */
    private byte[] cryptAes(byte[] content, byte[] key, int mode, String padding) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(mode, keySpec);
        return cipher.doFinal(content);
    }

    /**
     * Joins "KEY1", bytes 0–7 of the raw resource and the first 4 characters of the key1 string,
     * giving 16 characters, which is a 128-bit key when each character takes one byte. With no
     * context only "KEY1" is left, and AES rejects that key.
     */
    private String getKey1() {
        String rKey = "";
        String gKey = "";
        if (context != null) {
            InputStream is = context.getResources().openRawResource(R.raw.k);
            byte[] bytes = new byte[8];
            try {
                is.skip(0);
                is.read(bytes, 0, 8);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            rKey = new String(bytes);
            gKey = context.getString(R.string.key1).substring(0, 4);
        }
        return "KEY1".concat(rKey).concat(gKey);
    }

    /**
     * Same layout as getKey1, but it reads bytes 8–15 of the resource and characters 4–7 of the
     * string, so the two keys differ.
     */
    private String getKey2() {
        String rKey = "";
        String gKey = "";
        if (context != null) {
            InputStream is = context.getResources().openRawResource(R.raw.k);
            byte[] bytes = new byte[8];
            try {
                is.skip(8);
                is.read(bytes, 0, 8);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            rKey = new String(bytes);
            gKey = context.getString(R.string.key1).substring(4, 8);
        }
        return "KEY2".concat(rKey).concat(gKey);
    }

    /**
     * Writes two entries: pad id to id, and id plus pad id to the full JSON record that checkAuth
     * reads back.
     */
    private void saveAuth(String id, JSONObject jsonObject) throws Exception {
        UtilSharedPreference.saveString(context, encrypt17(getPadId()), encrypt17(id));
        UtilSharedPreference.saveString(context, encrypt17(id + getPadId()), encrypt17(jsonObject.toString()));
    }

    /**
     * Returns true only if a saved record decrypts and its id and pad match. Any failure is logged
     * and counts as false.
     */
    private boolean checkAuth(String id) {
        boolean isExist = false;
        String key = null;
        try {
            key = encrypt17(id + getPadId());
            String res = UtilSharedPreference.getStringValue(context, key, "");
            if (!res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(decrypt17(res));
                String responseId = jsonObject.getString("id");
                String responsePad = jsonObject.getString("pad");
                if (responseId.equals(id) && responsePad.equals(getPadId())) {
                    isExist = true;
                }
                // The pad-to-id entry is written again whenever a record exists, even if it does
                // not match.
                UtilSharedPreference.saveString(context, encrypt17(getPadId()), encrypt17(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * Returns "35" followed by seven digits, each the length of one Build field mod 10. For
     * example, a BRAND of 12 characters adds the digit 2, so the result always has 9 characters.
     */
    private String getPadId() {
        StringBuilder sb = new StringBuilder();
        sb.append("35")
                .append(Build.BOARD.length()%10)
                .append(Build.BRAND.length()%10)
                .append(Build.CPU_ABI.length()%10)
                .append(Build.DEVICE.length()%10)
                .append(Build.MANUFACTURER.length()%10)
                .append(Build.MODEL.length()%10)
                .append(Build.PRODUCT.length()%10);
        return sb.toString();
    }

    /**
     * Removes only the pad-to-id entry. The full record stored under id plus pad id stays, and
     * checkAuth reads that one.
     */
    public void resetAuth() {
        try {
            UtilSharedPreference.remove(context, encrypt17(getPadId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first signature is hashed. If the package is not found the digest stays empty and
     * matches no listed value.
     */
    public boolean checkAppMd5() {
        String md5 = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            md5 = hexDigest(sign.toByteArray(), "MD5");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean hasEqualValue = false;
        for (String s : saMd5) {
            if (s.equals(md5)) {
                hasEqualValue = true;
            }
        }
        return hasEqualValue;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, or an empty string if the
     * algorithm is not available.
     */
    private String hexDigest(byte[] bytes, String algorithm) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        byte[] digest = digester.digest(bytes);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length ; i++) {
            int b = digest[i] & 0xFF;
            // Adds a leading zero so that a byte such as 0x0a gives "0a" and not "a".
            if (b < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(b));
        }
        return hexString.toString();
    }

    /**
     * The JVM creates the instance when getInstance first touches Holder, and class initialization
     * makes that thread-safe.
     */
    private static class Holder {
        private static final AuthManager mInstance = new AuthManager();
    }

    /**
     * onAuth carries a status code, where 0 is success; onResponse carries an encrypted payload.
     */
    public interface OnValidateListener {
        void onAuth(int code);
        void onResponse(String res);
    }
}
