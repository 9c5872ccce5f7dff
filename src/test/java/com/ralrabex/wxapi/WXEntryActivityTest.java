/*
 * Launches the app's WeChat entry activities with SDK responses built by WeChatApp.respond and
 * checks where each answer goes. Login and share responses become WeiXin objects posted on the
 * default EventBus. A subscriber registered before each test and unregistered after it catches
 * them. A pay response reaches the WeChat React module instead.
 */
package com.ralrabex.wxapi;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.ralrabex.WeiXin;
import com.ralrabex.common.utils.HttpConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.theweflex.react.WeChatModule;
import com.theweflex.react.WeChatPackage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.JsBridge;
import stubs.WeChatApp;

/** WeChat's answers arriving at the app's entry activities. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered on the shared default bus, so it must be unregistered after each test or it would
     * keep collecting posts from later tests.
     */
    private final Subscriber subscriber = new Subscriber();

    public static class Subscriber {
        final List<WeiXin> posted = new ArrayList<>();

        @Subscribe
        public void on(WeiXin weiXin) {
            posted.add(weiXin);
        }
    }

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    @Test
    public void loginAndShareResponsesArePostedOnEventBus() {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "code-7";
        // setup runs the activity's creation with the response intent; the login's code is
        // expected unchanged on the posted WeiXin.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.respond(app, WXEntryActivity.class, login)).setup();
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.respond(app, WXEntryActivity.class, share)).setup();

        assertEquals(2, subscriber.posted.size());
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, subscriber.posted.get(0).getType());
        assertEquals("code-7", subscriber.posted.get(0).getCode());
        assertEquals(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, subscriber.posted.get(1).getType());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, subscriber.posted.get(1).getErrCode());
        // A share response carries no code, and the posted WeiXin reports it as an empty string.
        assertEquals("", subscriber.posted.get(1).getCode());
    }

    @Test
    public void payResultGoesToWeChatModule() {
        JsBridge js = new JsBridge(app);
        // Relies on the WeChat module being first in WeChatPackage's list.
        WeChatModule module = (WeChatModule) new WeChatPackage().createNativeModules(js.context).get(0);
        module.initialize();
        module.registerApp(HttpConfig.WECHAT_APPID, args -> { });
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_COMM;
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChatApp.respond(app, WXPayEntryActivity.class, pay)).setup();
        module.onCatalystInstanceDestroy();

        // The pay result skips EventBus and arrives as a WeChat_Resp map of type PayReq.Resp,
        // carrying the response's errCode.
        assertEquals(0, subscriber.posted.size());
        JavaOnlyMap resp = (JavaOnlyMap) js.named("WeChat_Resp").get(0).data;
        assertEquals("PayReq.Resp", resp.getString("type"));
        assertEquals(BaseResp.ErrCode.ERR_COMM, resp.getInt("errCode"));
    }
}
