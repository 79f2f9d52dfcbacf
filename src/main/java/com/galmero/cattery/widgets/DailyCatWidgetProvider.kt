/*
 * Renders the daily cat widget in a compact and a full layout. Both builders load the daily photo
 * list and let WidgetData.pickDailyPhoto choose one for `now`. When nothing is picked they show
 * the shared empty state, and a tap opens record/new. Otherwise they fill the photo, name, date
 * and label views, and a tap opens the picked record. A photo that fails to load is replaced by
 * drawRoundedCatBitmap's placeholder of the same size, and the Boolean half of the picked pair
 * switches both the label's visibility and the date prefix.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import app.widget.CatteryWidgetBase
import app.widget.DailyPhoto
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import com.galmero.cattery.R

class DailyCatWidgetProvider : CatteryWidgetBase() {

    companion object {
        /**
         * Shows the empty-state block with a placeholder avatar. Colours and the avatar come from
         * `context`, and the text comes from `localeContext`. This does not hide the photo views, so each
         * caller hides its own.
         */
        fun showEmptyState(views: RemoteViews, context: Context, localeContext: Context) {
            val onBg = ContextCompat.getColor(context, R.color.widget_on_bg)
            val tertiary = ContextCompat.getColor(context, R.color.widget_tertiary)

            views.setViewVisibility(R.id.daily_empty, View.VISIBLE)
            views.setImageViewBitmap(R.id.daily_empty_avatar,
                WidgetHelper.placeholderAvatar(context, 40f, "", tertiary, onBg))
            views.setTextViewText(R.id.daily_empty_text, localeContext.getString(R.string.app_shared_empty_daily_cat))
        }

        /**
         * Draws a w by h dp placeholder: a rounded rectangle in the tertiary colour with the cat's
         * placeholder avatar centred on it. Sizes and radius are in dp and are converted to pixels
         * here, while fallbackAvatar goes to placeholderAvatar unchanged. For example, at 2 px per
         * dp a w of 100 becomes 200 px, and an 80 px avatar is drawn at left 60.
         */
        fun drawRoundedCatBitmap(
            context: Context, cat: DailyPhoto,
            w: Float, h: Float, radius: Float, fallbackAvatar: Float
        ): android.graphics.Bitmap {
            val onBg = ContextCompat.getColor(context, R.color.widget_on_bg)
            val tertiary = ContextCompat.getColor(context, R.color.widget_tertiary)
            // Rounded to whole pixels and kept at 1 or more, since createBitmap rejects a zero
            // width or height.
            val w2 = Math.round(WidgetHelper.dpToPx(context, w)).coerceAtLeast(1)
            val h2 = Math.round(WidgetHelper.dpToPx(context, h)).coerceAtLeast(1)
            val bmp = android.graphics.Bitmap.createBitmap(w2, h2, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bmp)
            val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            bgPaint.color = tertiary
            val r = WidgetHelper.dpToPx(context, radius)
            canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w2.toFloat(), h2.toFloat()), r, r, bgPaint)

            // Centre the placeholder avatar on the rounded background
            val avatar = WidgetHelper.placeholderAvatar(context, fallbackAvatar, cat.catName, tertiary, onBg)
            // If the avatar is larger than the bitmap, these offsets go negative and the canvas
            // clips the avatar's edges.
            val left = (w2 - avatar.width) / 2f
            val top = (h2 - avatar.height) / 2f
            canvas.drawBitmap(avatar, left, top, null)
            return bmp
        }
    }

    /**
     * Compact layout: the photo takes a share of the slot's width, and on top of what the full
     * layout shows it fills a meta line and a caption.
     */
    override fun buildCompactViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_daily_cat_compact)
        // Photos are loaded and picked again on every build; this class keeps nothing between
        // builds.
        val cats = WidgetData.loadDailyCatPhotos(context)
        val picked = WidgetData.pickDailyPhoto(cats, now)
        if (picked == null) {
            showEmptyState(views, context, localeContext)
            // showEmptyState leaves the photo views alone, so this layout's image and badge are
            // hidden here.
            views.setViewVisibility(R.id.daily_image, View.GONE)
            views.setViewVisibility(R.id.daily_badge, View.GONE)
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("record/new", emptyMap())))
            return views
        }
        val (dailyPhoto, _) = picked
        views.setViewVisibility(R.id.daily_empty, View.GONE)
        views.setViewVisibility(R.id.daily_image, View.VISIBLE)
        views.setViewVisibility(R.id.daily_badge, View.VISIBLE)

        // Width is 45% of the slot minus 14 dp, at least 60 dp; height is the slot minus 28 dp, at
        // least 56 dp. A 180 by 110 dp slot gives 67 by 82 dp, while a 100 by 70 dp slot is raised
        // to 60 by 56 dp.
        val imgW = (slot.widthDp * 0.45f - 14f).coerceAtLeast(60f)
        val imgH = (slot.heightDp - 28).coerceAtLeast(56).toFloat()
        val photo = WidgetHelper.loadImage(context, 8, dailyPhoto.url)
        // A failed or missing load falls back to the drawn placeholder, so once a photo is picked
        // the image view always gets a bitmap.
        val bmp = if (photo != null) {
            WidgetHelper.roundedBitmap(context, photo, imgW, imgH, 12f)
        } else {
            drawRoundedCatBitmap(context, dailyPhoto, imgW, imgH, 12f, 40f)
        }
        views.setImageViewBitmap(R.id.daily_image, bmp)

        // The label is visible only when the pair's second value is true, and the same flag
        // selects the daily_photo_prefix_anniv string below.
        views.setViewVisibility(R.id.daily_label,
            if (picked.second) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.daily_label, localeContext.getString(R.string.app_shared_label_daily_cat))
        var catName = dailyPhoto.catName
        // An empty name is replaced by the localized unknown-cat label, and that value is reused
        // for the caption further down.
        if (catName.isEmpty()) {
            catName = localeContext.getString(R.string.app_shared_label_unknown_cat)
        }
        views.setTextViewText(R.id.daily_cat_name, catName)
        val prefix = localeContext.getString(if (picked.second) R.string.daily_photo_prefix_anniv else R.string.daily_photo_prefix)
        val localeTag = WidgetHelper.localeTag(localeContext)
        views.setTextViewText(R.id.daily_date, WidgetData.formatDate(dailyPhoto.dateMs, prefix, localeTag))
        // Null or blank parts are dropped before joining. For example, typeText "Vet" with a blank
        // remark gives "Vet". If both parts drop out, the empty join becomes null, which hides the
        // line and clears its text.
        val metaParts = listOf(dailyPhoto.typeText, dailyPhoto.remark)
            .filter { !it.isNullOrBlank() }
        val metaText = metaParts.joinToString(" · ").takeIf { it.isNotEmpty() }
        views.setViewVisibility(R.id.daily_meta,
            if (metaText != null) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.daily_meta, metaText ?: "")
        views.setTextViewText(R.id.daily_caption, catName)
        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildDailyUri(dailyPhoto.recordId)))
        return views
    }

    /**
     * Full layout: the image is sized to the whole slot with a 16 dp radius and a 52 dp
     * placeholder avatar. The empty state also hides the daily_has and daily_info blocks, and this
     * layout has no meta line or caption.
     */
    override fun buildFullViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_daily_cat_full)
        val cats = WidgetData.loadDailyCatPhotos(context)
        val picked = WidgetData.pickDailyPhoto(cats, now)
        if (picked == null) {
            showEmptyState(views, context, localeContext)
            views.setViewVisibility(R.id.daily_image_full, View.GONE)
            views.setViewVisibility(R.id.daily_has, View.GONE)
            views.setViewVisibility(R.id.daily_info, View.GONE)
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("record/new", emptyMap())))
            return views
        }
        val (dailyPhoto, _) = picked
        views.setViewVisibility(R.id.daily_empty, View.GONE)
        views.setViewVisibility(R.id.daily_has, View.VISIBLE)
        views.setViewVisibility(R.id.daily_info, View.VISIBLE)

        val photo = WidgetHelper.loadImage(context, 8, dailyPhoto.url)
        val h = slot.heightDp.toFloat()
        val w = slot.widthDp.toFloat()
        // Both branches make the image view visible; only the source of the bitmap differs.
        if (photo != null) {
            views.setViewVisibility(R.id.daily_image_full, View.VISIBLE)
            views.setImageViewBitmap(R.id.daily_image_full,
                WidgetHelper.roundedBitmap(context, photo, w, h, 16f))
        } else {
            views.setViewVisibility(R.id.daily_image_full, View.VISIBLE)
            views.setImageViewBitmap(R.id.daily_image_full,
                drawRoundedCatBitmap(context, dailyPhoto, w, h, 16f, 52f))
        }

        views.setViewVisibility(R.id.daily_label,
            if (picked.second) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.daily_label, localeContext.getString(R.string.app_shared_label_daily_cat))
        var catName = dailyPhoto.catName
        if (catName.isEmpty()) {
            catName = localeContext.getString(R.string.app_shared_label_unknown_cat)
        }
        views.setTextViewText(R.id.daily_cat_name, catName)
        val prefix = localeContext.getString(if (picked.second) R.string.daily_photo_prefix_anniv else R.string.daily_photo_prefix)
        val localeTag = WidgetHelper.localeTag(localeContext)
        views.setTextViewText(R.id.daily_date, WidgetData.formatDate(dailyPhoto.dateMs, prefix, localeTag))
        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildDailyUri(dailyPhoto.recordId)))
        return views
    }
}
