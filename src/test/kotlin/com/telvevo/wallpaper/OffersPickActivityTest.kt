/*
 * Robolectric tests of OffersPickActivity, which lists the cached offers by distance from the
 * saved user place. Each offer opens in a detail dialog with website, directions and call choices,
 * plus buttons that step to the next or previous offer.
 */
package com.telvevo.wallpaper

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
class OffersPickActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Writes raw JSON straight into the offers cache that the activity loads.
     */
    private fun cache(json: String) =
        ctx.getSharedPreferences("wg_offers", Context.MODE_PRIVATE).edit().putString("ads_json", json).commit()

    /**
     * Returns the names in adapter order, which is the order the list shows.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as AdOffer).name }

    private fun rowText(list: ListView, pos: Int, id: Int): TextView =
        list.adapter.getView(pos, null, list).findViewById(id)

    @Test
    fun listsCachedOffersByDistanceAndOpensTheirDetails() {
        StubNetwork.install()
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        // The first entry has only an address, so its distance needs geocoding; the second has
        // coordinates and every detail field.
        cache(
            """[{"businessName":"Union Station Bagels","text":"Dozen bagels","link":"https://unionbagels.example",
                 "address":"1701 Wynkoop St","storeHours":"Daily 7am-2pm"},
                {"businessName":"Blue Sky Coffee","text":"Latte deal","link":"blueskycoffee.example",
                 "lat":39.7447,"lon":-104.9930,"coupon":"SKY2OFF","rewardLabel":"Free latte","rewardVisits":8,
                 "phone":"+1 (303) 555-0142","storeHours":"6am-6pm","address":"1600 Champa St, Denver, CO 80202"}]""",
        )
        val activity = Robolectric.buildActivity(OffersPickActivity::class.java).setup().get()
        assertEquals("Offers near you", activity.findViewById<TextView>(R.id.offersTitle).text.toString())
        val list = activity.findViewById<ListView>(R.id.offersList)
        // The order settles only after geocoding, so the test waits for it instead of reading the
        // list at once.
        idleUntil("list sorted by distance") { names(list).first() == "Blue Sky Coffee" }
        assertEquals(listOf("Blue Sky Coffee", "Union Station Bagels"), names(list))
        // Row text is the distance, a middle dot, then the offer text.
        assertEquals("0.5 mi · Latte deal", rowText(list, 0, R.id.offerText).text.toString())
        assertEquals("Coupon SKY2OFF", rowText(list, 0, R.id.offerCoupon).text.toString())
        // An offer without a coupon hides its coupon line.
        assertEquals(View.GONE, rowText(list, 1, R.id.offerCoupon).visibility)

        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reads from whichever dialog is current, since dialog is reassigned further down.
        fun text(id: Int) = dialog.findViewById<TextView>(id)!!
        assertEquals("Blue Sky Coffee", text(R.id.detailName).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.detailCouponBox)!!.visibility)
        assertEquals("SKY2OFF", text(R.id.detailCoupon).text.toString())
        // The reward line combines rewardLabel and rewardVisits.
        assertEquals("Reward: Free latte every 8 visits", text(R.id.detailReward).text.toString())
        assertEquals("Hours: 6am-6pm", text(R.id.detailHours).text.toString())
        assertEquals("Phone: +1 (303) 555-0142", text(R.id.detailPhone).text.toString())
        assertEquals("1600 Champa St, Denver, CO 80202", text(R.id.detailAddress).text.toString())

        val choices = dialog.listView
        assertEquals(listOf("Website", "Directions", "Call"), (0 until choices.adapter.count).map { choices.adapter.getItem(it).toString() })
        // Clicks each choice in turn and collects the activity each one started.
        val started = (0 until 3).map {
            choices.performItemClick(null, it, it.toLong())
            shadowOf(activity).nextStartedActivity
        }
        assertTrue(started.all { it.action == Intent.ACTION_VIEW })
        assertEquals("https://blueskycoffee.example", started[0].dataString)
        // Directions use the offer's coordinates, with -104.9930 printed as -104.993.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=39.7447%2C-104.993", started[1].dataString)
        // The dial URI keeps only the plus sign and the digits of the stored phone.
        assertEquals("tel:+13035550142", started[2].dataString)

        // The positive button steps to the next offer in list order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Union Station Bagels", text(R.id.detailName).text.toString())
        // Fields the offer lacks are hidden and Call is left out of the choices; the positive
        // button is hidden on the last offer.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.detailCouponBox)!!.visibility)
        assertEquals(View.GONE, text(R.id.detailPhone).visibility)
        assertEquals(View.GONE, text(R.id.detailReward).visibility)
        assertEquals(2, dialog.listView.adapter.count)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)

        // The neutral button steps back to the previous offer.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Blue Sky Coffee", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.detailName)!!.text.toString())
    }

    @Test
    fun saysThereAreNoOffersWhenNoneAreCached() {
        // With nothing cached, the title says there are no offers and the list stays empty.
        val activity = Robolectric.buildActivity(OffersPickActivity::class.java).setup().get()
        assertEquals("No offers right now", activity.findViewById<TextView>(R.id.offersTitle).text.toString())
        assertEquals(0, activity.findViewById<ListView>(R.id.offersList).adapter.count)
    }
}
