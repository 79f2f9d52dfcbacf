/*
 * Exercises IdentifierProvider against providers and a bound service registered with Robolectric's
 * package manager, and its device report through the swappable reportClient. The constructor
 * number selects the source, as the tests pair 19 with OpenIdProvider and 20 with DeviceIdService.
 * Lookups that wait on a binder run off the main thread while the test idles the main looper.
 */
package com.galmero.cattery.library

import android.content.ComponentName
import android.content.pm.ProviderInfo
import android.os.Looper
import app.identifier.IdentifierProvider
import com.alipay.tscenter.biz.rpc.report.general.DataReportService
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult
import com.meizu.flyme.openidsdk.OpenIdProvider
import com.samsung.android.deviceidservice.DeviceIdService
import com.vivo.vms.IdProvider
import device.Background
import idhelper.OpenIdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import report.PatternMatchResult
import java.util.concurrent.Executors

/** The device identifiers against the vendor services' stand-ins, and the device data report. */
@RunWith(RobolectricTestRunner::class)
class IdentifierProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers the provider instance and a matching ProviderInfo, so package-manager lookups of
     * the authority resolve to it.
     */
    private fun installProvider(type: Class<out android.content.ContentProvider>, authority: String) {
        Robolectric.setupContentProvider(type, authority)
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            this.authority = authority; packageName = "vendor"; name = type.name
        })
    }

    @Test
    fun flymeOpenIdIsCachedUntilItExpires() {
        // Before any provider is installed, the lookup gives null.
        assertNull(IdentifierProvider(19).getIdentifier(app))
        installProvider(OpenIdProvider::class.java, OpenIdHelper.AUTHORITY)
        // Lets the helper detect the provider that was just installed.
        OpenIdHelper.getInstance().resetSupport(app)
        val first = IdentifierProvider(19).getIdentifier(app)
        assertNotNull(first)
        OpenIdProvider.renew(app)
        // After renew, the id is still the first one, because it is served from the cache.
        assertEquals(first, IdentifierProvider(19).getIdentifier(app))
        // Expiring the cache makes the next lookup fetch the renewed id.
        OpenIdHelper.getInstance().cache.expiry = System.currentTimeMillis() - 1
        val renewed = IdentifierProvider(19).getIdentifier(app)
        assertNotEquals(first, renewed)
    }

    @Test
    fun samsungServiceReflectionAndVivoProviderGiveTheirIds() {
        val service = ComponentName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService")
        shadowOf(app).setComponentNameAndServiceForBindService(service, DeviceIdService.binder(app))
        // The binder arrives on the main thread, so the lookup waits on another one.
        val samsung = Executors.newSingleThreadExecutor().submit<String?> { IdentifierProvider(20).getIdentifier(app) }
        // Polls until the lookup ends, idling the main looper on each turn so the binder
        // connection can arrive.
        while (!samsung.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The id has 36 characters, and a second instance returns the same one.
        assertEquals(36, samsung.get()!!.length)
        assertEquals(samsung.get(), IdentifierProvider(20).let { Executors.newSingleThreadExecutor().submit<String?> { it.getIdentifier(app) } }
            .also { while (!it.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }.get())
        assertNotNull(IdentifierProvider(0).getIdentifier(app))
        // A null context gives null.
        assertNull(IdentifierProvider(0).getIdentifier(null))

        installProvider(IdProvider::class.java, "com.vivo.vms.IdProvider")
        IdentifierProvider.getInstance(app)
        IdentifierProvider.queryIdentifier(0)
        // queryIdentifier fills the static oaid, and a second query leaves it unchanged.
        val oaid = IdentifierProvider.oaid
        assertNotNull(oaid)
        IdentifierProvider.queryIdentifier(0)
        assertEquals(oaid, IdentifierProvider.oaid)
        IdentifierProvider.detectSupport()
        assertFalse(IdentifierProvider.sSupported)
    }

    @Test
    fun deviceReportGoesThroughTheAlipayServiceAndReadsItsSwitches() {
        val sent = ArrayList<Map<String, String>>()
        IdentifierProvider.reportClient = PatternMatchResult().apply {
            // Records each request's bizData and answers with success and three result fields.
            service = DataReportService { request ->
                sent.add(request.bizData)
                DataReportResult().apply {
                    success = true; resultCode = "APPKEY_OK"
                    resultData = mapOf("apdid" to "A1", "drmSwitch" to "101", "apse_degrade" to "1")
                }
            }
        }
        val background = Background().apply { os = "android"; apdid = "old"; deviceData = mapOf("model" to "x") }
        val result = IdentifierProvider(0).reportDeviceData(background)!!
        // The request carries the apdid from the Background, not the one from the reply.
        assertEquals("old", sent.single()["apdid"])
        assertTrue(result.success)
        // drmSwitch "101" yields first and third flags of 1 and 1, and the apdid comes from the
        // reply.
        assertEquals(listOf("A1", "1", "1", "1"), listOf(result.apdid, result.drmSwitchFirst, result.drmSwitchThird, result.apseDegrade))

        IdentifierProvider.reportClient = PatternMatchResult().apply { service = DataReportService { error("offline") } }
        val failed = IdentifierProvider(0).reportDeviceData(background)!!
        assertFalse(failed.success)
        // The failure is returned, not thrown: success is false and resultCode names the
        // exception.
        assertTrue(failed.resultCode!!.startsWith("static data rpc upload error, java.lang.IllegalStateException: offline"))
    }
}
