/*
 * Builds a mini-program launch request with a fixed program ID, a page path with a query and the
 * preview build type, then sends it through an API object created from the activity's application
 * context.
 */
package cn.obronex.arstoryjar.wx;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXsapp {


    public static void  toWXsapp(Activity activity){
        String APP_ID = "YOUR_WX_APP_ID";//填写appid

        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), APP_ID);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

        req.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序的原始id
        req.path = "pages/list/list?id=20";

        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;// 可选打开开发版,体验版和正式版
        api.sendReq(req);
    }


}
