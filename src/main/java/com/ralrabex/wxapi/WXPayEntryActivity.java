/*
 * Hands each WeChat payment callback intent straight to WeChatModule, then finishes at once
 * without showing a screen.
 */
package com.ralrabex.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXPayEntryActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(this.getIntent());
        finish();
    }


}
