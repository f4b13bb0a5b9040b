package cn.zallerio.kangfubao.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * The callback Activity of WeChat
 */
public class WXEntryActivity extends WXCallbackActivity {

}
