/*
 * Stand-in for the WeChat app, which is not here: it answers the app's WeChat entry activity with
 * an intent built as WeChat builds one, the response in the extras, signed with the open SDK's
 * own checksum so that the SDK's handleIntent accepts it.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";
    private static final int SDK_VERSION = 0x27000D00;

    public static Intent respond(Context context, Class<?> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + context.getPackageName();
        Intent intent = new Intent(context, entry);
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", SDK_VERSION);
        intent.putExtra("_mmessage_appPackage", PACKAGE);
        intent.putExtra("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, SDK_VERSION, PACKAGE));
        return intent;
    }
}
