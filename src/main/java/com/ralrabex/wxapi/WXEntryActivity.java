/*
 * Receives the callbacks the WeChat SDK sends to this activity and turns share and login results
 * into WeiXin events on the default EventBus. Each launch intent goes to WeChatModule, then to the
 * SDK, which calls onReq or onResp here.
 */
package com.ralrabex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrabex.WeiXin;
import com.ralrabex.common.utils.HttpConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.theweflex.react.WeChatModule;

import org.greenrobot.eventbus.EventBus;

/**
 * 这个类一定在自己的 包名.wxapi/WXEntryActivity
 * <p/>
 * 这个类一定要保留,外部已经假设好了包名和类名
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(getIntent());
        // The API must be created and registered with the app ID before handleIntent routes the
        // callback to this handler.
        wxAPI = WXAPIFactory.createWXAPI(this, HttpConfig.WECHAT_APPID, true);
        wxAPI.registerApp(HttpConfig.WECHAT_APPID);
        wxAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This relies on the IWXAPI that onCreate builds, so onCreate must run first.
        wxAPI.handleIntent(intent, this);
        Log.i("ansen", "WXEntryActivity onNewIntent");
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i("ansen", "WXEntryActivity onReq:" + req);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only share and login responses post an event; any other response type just finishes.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Log.i("ansen", "微信分享操作.....");
            WeiXin weiXin = new WeiXin(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, baseResp.errCode, "");
            EventBus.getDefault().post(weiXin);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Log.i("ansen", "微信登录操作.....");
            // The cast holds only for COMMAND_SENDAUTH; the login event carries the auth code,
            // while a share event carries an empty string.
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            WeiXin weiXin = new WeiXin(ConstantsAPI.COMMAND_SENDAUTH, baseResp.errCode, resp.code);
            EventBus.getDefault().post(weiXin);
        }
        finish();
    }
}
