/*
 * Shows the cached offers in a list at once, then sorts them on a background thread by distance
 * from the user, with unknown distances last, and binds the list again. Tapping a row opens a
 * dialog with the ad's details, its photo or muted looping video, and link choices. Next and Back
 * buttons in the dialog open a fresh dialog for the neighbouring row. Logos and photos load on
 * worker threads and are applied on the main thread. The `offers` field always holds the list that
 * was bound last, and clicks index into it.
 */
package com.telvevo.wallpaper

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread

/** Offer list + full ad detail in a dialog, then optional jump to a link. */
class OffersPickActivity : AppCompatActivity() {

    /**
     * Replaced by bindOffers, so a tap after the re-sort opens the row at its sorted position.
     */
    private var offers: List<AdOffer> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offers = OfferAlerts.loadCached(this)
        setContentView(R.layout.activity_offers)
        findViewById<TextView>(R.id.offersTitle).text =
            OfferAlerts.offersPickTitle(this, offers.isEmpty())
        findViewById<TextView>(R.id.offersHint).text = OfferAlerts.offersPickHint(this)
        val list = findViewById<ListView>(R.id.offersList)
        bindOffers(list, offers)
        // Distances sort ascending, and null goes last; for example 3.2, null, 0.5 becomes 0.5,
        // 3.2, null.
        thread(name = "wg-offer-geo") {
            val sorted = offers
                .map { OfferAlerts.resolveOfferCoords(applicationContext, it) }
                .sortedWith(compareBy(nullsLast(naturalOrder())) {
                    OfferAlerts.milesFromUser(this, it)
                })
            // Rebinding builds a new adapter with an empty logo array, so logos are loaded a
            // second time for the sorted list.
            runOnUiThread { bindOffers(list, sorted) }
        }
    }

    private fun bindOffers(list: ListView, ads: List<AdOffer>) {
        offers = ads
        val adapter = OfferRowAdapter(ads)
        list.adapter = adapter
        // Reads the `offers` field when the click happens, which bindOffers has just set to `ads`.
        list.setOnItemClickListener { _, _, i, _ ->
            openOfferChoice(offers, i, finishAfterAction = false)
        }
        adapter.loadLogos()
    }

    /** Full ad in a dialog; [finishAfterAction] closes the activity after a link, Close or cancel. */
    private fun openOfferChoice(
        rows: List<AdOffer>,
        pos: Int,
        finishAfterAction: Boolean,
    ) {
        // A position outside the list opens nothing.
        val ad = rows.getOrNull(pos) ?: return
        val lang = OfferAlerts.uiLang(this)
        // Any language tag starting with "es", such as "es-MX", gets Spanish labels, and every
        // other tag gets English.
        val es = lang.startsWith("es")

        val view = layoutInflater.inflate(R.layout.dialog_offer_detail, null)
        val photo = view.findViewById<ImageView>(R.id.detailPhoto)
        val video = view.findViewById<VideoView>(R.id.detailVideo)
        val logo = view.findViewById<ImageView>(R.id.detailLogo)

        view.findViewById<TextView>(R.id.detailName).text = ad.name
        if (ad.text.isNotBlank()) {
            view.findViewById<TextView>(R.id.detailText).text = ad.text
        } else {
            view.findViewById<TextView>(R.id.detailText).visibility = View.GONE
        }
        if (ad.coupon.isNotBlank()) {
            view.findViewById<View>(R.id.detailCouponBox).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.detailCoupon).text = ad.coupon
        }
        fillMeta(
            view,
            R.id.detailReward,
            when {
                // An empty string hides the row, because fillMeta treats blank text as absent.
                ad.rewardLabel.isBlank() -> ""
                es -> "Recompensa: ${ad.rewardLabel} cada ${ad.rewardVisits} visitas"
                else -> "Reward: ${ad.rewardLabel} every ${ad.rewardVisits} visits"
            },
        )
        // A blank value becomes null, which hides the view.
        fillMeta(view, R.id.detailHours, ad.storeHours.takeIf { it.isNotBlank() }?.let {
            if (es) "Horario: $it" else "Hours: $it"
        })
        fillMeta(view, R.id.detailPhone, ad.phone.takeIf { it.isNotBlank() }?.let {
            if (es) "Tel: $it" else "Phone: $it"
        })
        fillMeta(view, R.id.detailAddress, ad.address)
        logo.setImageResource(R.mipmap.ic_launcher)
        // When there is a video, it replaces the photo and plays looped with the volume at zero.
        if (ad.offerVideoUrl.isNotBlank()) {
            photo.visibility = View.GONE
            video.visibility = View.VISIBLE
            video.setVideoURI(Uri.parse(ad.offerVideoUrl))
            video.setOnPreparedListener { mp ->
                mp.isLooping = true
                mp.setVolume(0f, 0f)
                mp.start()
            }
        }

        thread(name = "wg-offer-detail") {
            // Prefers the offer image and falls back to the general image URL.
            val photoUrl = ad.offerImageUrl.ifBlank { ad.imageUrl }
            // The photo is only fetched when there is no video.
            val bmp = if (ad.offerVideoUrl.isBlank()) OfferAlerts.loadPhoto(photoUrl) else null
            val thumb = OfferAlerts.loadThumb(ad.imageUrl)
            runOnUiThread {
                if (bmp != null) {
                    photo.visibility = View.VISIBLE
                    photo.setImageBitmap(bmp)
                }
                // If no thumbnail loads, the launcher icon set earlier stays.
                thumb?.let { logo.setImageBitmap(it) }
            }
        }

        val web = AlertNotifier.normalizeHttpUrl(ad.link)
        val maps = OfferAlerts.mapsHref(ad)
        // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000".
        val digits = ad.phone.filter { it.isDigit() || it == '+' }
        // Order is Website, Directions, Call, and each is left out when its source is missing. The
        // item index `i` maps straight into this list.
        val choices = mutableListOf<Pair<String, String>>()
        web?.let { choices.add((if (es) "Sitio web" else "Website") to it) }
        maps?.let { choices.add((if (es) "Cómo llegar" else "Directions") to it) }
        if (digits.isNotBlank()) {
            choices.add((if (es) "Llamar" else "Call") to "tel:$digits")
        }

        val dlg = AlertDialog.Builder(this)
            .setView(view)
            .setItems(choices.map { it.first }.toTypedArray()) { _, i ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(choices[i].second)))
                if (finishAfterAction) finish()
            }
            .setNegativeButton(if (es) "Cerrar" else "Close") { _, _ ->
                if (finishAfterAction) finish()
            }
            .setOnCancelListener { if (finishAfterAction) finish() }
        // Next appears only when this row is not the last, and Back only when it is not the first.
        // Each press opens a new dialog for the adjacent row and passes finishAfterAction along.
        if (pos < rows.lastIndex) {
            dlg.setPositiveButton(if (es) "Siguiente" else "Next") { _, _ ->
                openOfferChoice(rows, pos + 1, finishAfterAction)
            }
        }
        if (pos > 0) {
            dlg.setNeutralButton(if (es) "Anterior" else "Back") { _, _ ->
                openOfferChoice(rows, pos - 1, finishAfterAction)
            }
        }
        dlg.create().apply {
            // Stops the video whenever the dialog goes away. Any exception from stopPlayback is
            // ignored.
            setOnDismissListener {
                try {
                    video.stopPlayback()
                } catch (_: Exception) {
                }
            }
        }.show()
    }

    /**
     * Hides the view when text is null or blank and shows it otherwise, so a reused layout never
     * keeps stale visibility.
     */
    private fun fillMeta(view: View, viewId: Int, text: String?) {
        val tv = view.findViewById<TextView>(viewId)
        if (text.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = text
        }
    }

    private inner class OfferRowAdapter(private val ads: List<AdOffer>) : BaseAdapter() {
        /**
         * Indexed by row position. loadLogos fills it, and getView reads it.
         */
        private val logos = arrayOfNulls<Bitmap>(ads.size)
        /**
         * loadLogos uses it to post refreshes from its worker thread.
         */
        private val main = Handler(Looper.getMainLooper())

        override fun getCount() = ads.size
        override fun getItem(position: Int) = ads[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows may be recycled, so every field, including visibility and the logo, is set on
            // each call.
            val row = convertView ?: layoutInflater.inflate(R.layout.offer_row, parent, false)
            val ad = ads[position]
            row.findViewById<TextView>(R.id.offerName).text = ad.name
            val miles = OfferAlerts.formatMiles(this@OffersPickActivity, OfferAlerts.milesFromUser(this@OffersPickActivity, ad))
            row.findViewById<TextView>(R.id.offerText).text =
                listOf(miles, ad.text).filter { it.isNotBlank() }.joinToString(" · ")
            val couponView = row.findViewById<TextView>(R.id.offerCoupon)
            if (ad.coupon.isNotBlank()) {
                couponView.visibility = View.VISIBLE
                val prefix = if (OfferAlerts.uiLang(this@OffersPickActivity).startsWith("es")) {
                    "Cupón "
                } else "Coupon "
                couponView.text = prefix + ad.coupon
            } else {
                couponView.visibility = View.GONE
            }
            val logo = row.findViewById<ImageView>(R.id.offerLogo)
            // Shows the launcher icon until this position's logo has loaded.
            logos[position]?.let { logo.setImageBitmap(it) }
                ?: logo.setImageResource(R.mipmap.ic_launcher)
            return row
        }

        fun loadLogos() {
            // Loads logos one after another. A refresh is posted after each one, so the rows fill
            // in as the logos arrive. The row logo prefers imageUrl, which is the opposite order
            // from the dialog photo.
            thread(name = "wg-offer-logos") {
                ads.forEachIndexed { i, ad ->
                    logos[i] = OfferAlerts.loadThumb(ad.imageUrl.ifBlank { ad.offerImageUrl })
                    main.post { notifyDataSetChanged() }
                }
            }
        }
    }
}
