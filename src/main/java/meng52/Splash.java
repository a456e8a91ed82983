/*
 * Full-screen splash dialog shown while the game loads. Its layout is set in onCreate.
 * dismissSplash schedules dismissal one second later on a main-thread handler, so repeated calls
 * just post more delayed dismiss runnables.
 */
package meng52;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.justforfun.android.sanguofengyun_sgmy.R;

public class Splash extends Dialog {
    Handler mSplashHandler = new Handler();
    private Context mContext;

    Runnable runnable = new Runnable() {
        public void run() {
            dismiss();
        }
    };

    public Splash(Context context) {
        super(context, R.style.Splash);
        mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    public void dismissSplash() {
        mSplashHandler.postDelayed(runnable, 1000L);
    }
}
