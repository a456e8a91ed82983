// Stand-in for the Google and Facebook sign-in services that bindUser asks for an account: it
// signs this device in at once, with an open id made from the device id and fresh tokens.
package standin;

import android.content.Context;

import com.torrora.android.sdk.SdkConfig;

import java.util.UUID;

public final class SignIn {

    private SignIn() {
    }

    /** openType "8" is Google, "6" Facebook; returns {openId, accessToken, appToken}, or null for another type */
    public static String[] signIn(Context context, String openType) {
        String provider = "8".equals(openType) ? "google" : "6".equals(openType) ? "facebook" : null;
        if (provider == null) {
            return null;
        }
        String openId = provider + "-" + SdkConfig.getInstance().getDeviceId(context);
        return new String[]{openId, UUID.randomUUID().toString(), UUID.randomUUID().toString()};
    }
}
