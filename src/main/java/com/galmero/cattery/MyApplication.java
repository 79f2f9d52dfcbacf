/*
 * Application subclass whose onCreate only calls the superclass and prints a line; consent flag
 * starts false.
 */
package com.galmero.cattery;

import android.app.Application;

public final class MyApplication extends Application {

    public static boolean privacyConsentGiven = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        System.out.println("📱 Application onCreate - 等待用户同意隐私政策后初始化友盟SDK");
    }
}
