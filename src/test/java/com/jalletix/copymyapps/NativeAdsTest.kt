/*
 * Checks how MainFragment mixes native ads into the app list and how a row binds an ad. No ad
 * network answers under Robolectric, so the ads are Mockito mocks placed straight into the
 * fragment's private ad list. mixAds, or a fresh AppsCollector run, then puts them in the list.
 */
package com.jalletix.copymyapps

import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import com.google.android.gms.dynamic.ObjectWrapper
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** Hands the fragment ads as its AdLoader does once the ad network answers, which it can't here. */
    @Suppress("UNCHECKED_CAST")
    private fun loaded(fragment: MainFragment, vararg ads: UnifiedNativeAd) {
        // Reflection reaches the private list; adding to it is what makes mixAds place these ads.
        val field = MainFragment::class.java.getDeclaredField("mNativeAds")
        field.isAccessible = true
        (field.get(fragment) as ArrayList<UnifiedNativeAd>).addAll(ads)
    }

    /** A mock of a loaded ad; what it hands the ad view to show is no engine the SDK runs here. */
    private fun ad(): UnifiedNativeAd = mock(UnifiedNativeAd::class.java) { call ->
        if (call.method.returnType == Any::class.java) ObjectWrapper.wrap(Any()) else RETURNS_DEFAULTS.answer(call)
    }

    private fun apps(count: Int) = ArrayList<AppModel>((1..count).map { AppModel().apply { appName = "app $it" } })

    @Test
    fun mixAdsPutsALoadedAdBeforeEveryThirdPositionUntilTheyRunOut() {
        val fragment = EmulatedDevice.mainFragment(EmulatedDevice.start())
        val ads = listOf(ad(), ad())
        loaded(fragment, *ads.toTypedArray())
        val apps = apps(10)

        val mixed = fragment.mixAds(ArrayList<Any>(apps))
        // With ten apps and two ads the result is apps 1 to 3, ad 1, apps 4 to 6, ad 2, then apps
        // 7 to 10, since no ad is left for the next slot.
        assertEquals(apps.subList(0, 3) + ads[0] + apps.subList(3, 6) + ads[1] + apps.subList(6, 10), mixed)
    }

    @Test
    fun listBindsAnAdThroughItsLayoutHidingMissingAssets() {
        for (i in 1..4) EmulatedDevice.install("com.example.app$i", "app $i", EmulatedDevice.apk(folder, "app$i", 10))
        val activity = EmulatedDevice.start()
        val ad = ad()
        `when`(ad.headline).thenReturn("Headline")
        `when`(ad.body).thenReturn("Body")
        `when`(ad.callToAction).thenReturn("Install")
        `when`(ad.store).thenReturn("Store")
        // The null star rating, along with icon, price and advertiser left at Mockito defaults,
        // are the missing assets.
        `when`(ad.starRating).thenReturn(null)
        val fragment = EmulatedDevice.mainFragment(activity)
        loaded(fragment, ad)

        // Collecting again mixes the loaded ad in: four apps plus one ad make five rows, with the
        // ad at position 3.
        AppsCollector(activity, fragment).run()
        EmulatedDevice.idleUntil { EmulatedDevice.adapter(activity).itemCount == 5 }
        val row = EmulatedDevice.row(activity, 3)
        assertEquals("Headline", EmulatedDevice.text(row, R.id.ad_headline))
        assertEquals("Body", EmulatedDevice.text(row, R.id.ad_body))
        assertEquals("Install", EmulatedDevice.text(row, R.id.ad_call_to_action))
        assertEquals("Store", EmulatedDevice.text(row, R.id.ad_store))
        assertEquals(View.VISIBLE, row.findViewById<TextView>(R.id.ad_store).visibility)
        for (id in listOf(R.id.ad_icon, R.id.ad_price, R.id.ad_stars, R.id.ad_advertiser)) {
            assertEquals(View.INVISIBLE, row.findViewById<View>(id).visibility)
        }
    }
}
