/*
 * Hosts the Flutter UI. When the engine is configured, it adds five plugins after the registration
 * done by super and prints a line for each of the first four. On Android 12 (API S) and later, it
 * installs a splash-screen exit listener when the activity is created.
 */
package com.galmero.cattery

import android.os.Build
import android.os.Bundle
import app.plugins.AlipayPlugin
import app.plugins.AppChannelPlugin
import app.plugins.SplashExitListener
import app.plugins.UmengPushPlugin
import app.plugins.WeChatPlugin
import app.widget.WidgetSyncPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AlipayPlugin())
        println("✅ [MainActivity] 支付宝插件已注册")
        flutterEngine.plugins.add(WeChatPlugin())
        println("✅ [MainActivity] 微信支付插件已注册")
        flutterEngine.plugins.add(UmengPushPlugin())
        println("✅ [MainActivity] 友盟推送插件已注册")
        flutterEngine.plugins.add(WidgetSyncPlugin())
        println("✅ [MainActivity] 桌面组件插件已注册")
        flutterEngine.plugins.add(AppChannelPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // splashScreen exists only from API S, so older versions skip the listener and keep the
        // default splash exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener(SplashExitListener())
        }
    }
}
