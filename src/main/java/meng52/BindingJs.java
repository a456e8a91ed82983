/*
 * Bridges page script and native code. The page first calls createClass to pick Tools as the
 * target class, then invokes Tools' static one-String methods by name; callJs sends JSON back
 * through the activity. The activity reference is static, so callJs works only after a BindingJs
 * has been constructed.
 */
package meng52;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingJs {
    private static MainActivity mMainActivity;
    public static Class<?> funClass;

    public BindingJs(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @JavascriptInterface
    public void call(String methodName) {
        callWithBack(methodName, "");
    }

    @JavascriptInterface
    public void callWithBack(String methodName, String param) {
        // 如果是 createClass 则设置类名 反射调用（只允许 Tools）
        if (methodName.contains("createClass")) {
            try {
                Class<?> aClass = Class.forName(param);
                if (aClass == Tools.class) {
                    funClass = aClass;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            if (funClass != null) {
                try {
                    // param is a String, so this finds a public method taking one String, and
                    // invoking with a null target requires that method to be static.
                    Method method = funClass.getMethod(methodName, param.getClass());
                    method.invoke(null, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void callJs(String method, Object obj) {
        JSONObject json = new JSONObject();

        try {
            json.put("method", method);
            json.put("prama", obj);
            mMainActivity.callJs(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
