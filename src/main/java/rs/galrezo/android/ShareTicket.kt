/*
 * Builds shareable versions of a generated ticket: a plain-text summary and a PNG card, each sent
 * through the system share chooser. `shareText` sends the output of `asText`. `sharePng` draws the
 * card with `render`, writes it to a cache file and shares it through a `FileProvider` content
 * URI. Both formats branch per pick on `isPlayerPick` and on the ticket's `isBasketball` flag.
 * Scores are formatted with `Locale.US` so the decimal separator is always a dot.
 */
package rs.galrezo.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object ShareTicket {
    fun asText(ticket: TicketResult): String = buildString {
        // The header and the closing note about reference limits depend only on `isBasketball`, so
        // a non-basketball ticket that contains player picks still gets the plain header.
        append(if (ticket.isBasketball) "Pametan Tiket — košarka, statistički predlog" else "Pametan Tiket — statistički predlog").append('\n')
        // Each pick takes two lines. Player picks lead with the player and use `marketLabel`;
        // match picks lead with the teams and use the full `tipName`.
        ticket.picks.forEachIndexed { index, pick ->
            if (pick.isPlayerPick) {
                append("${index + 1}. ${pick.player}").append('\n')
                append("${pick.tipCode} • ${pick.marketLabel} • ${pick.home} – ${pick.away} • Model ${"%.1f".format(Locale.US, pick.modelScore)}%").append('\n')
            } else {
                append("${index + 1}. ${pick.home} – ${pick.away}").append('\n')
                append("${pick.tipCode} • ${pick.tipName} • Model ${"%.1f".format(Locale.US, pick.modelScore)}%").append('\n')
            }
        }
        if (ticket.isBasketball) append("Granice su referentne (prosek), ne kladioničke.").append('\n')
        append("Statističke procene nisu garancija ishoda. https://ticket-app.example")
    }

    fun shareText(context: Context, ticket: TicketResult) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, asText(ticket))
        }
        context.startActivity(Intent.createChooser(intent, "Podeli tiket"))
    }

    fun sharePng(context: Context, ticket: TicketResult) {
        val bitmap = render(ticket)
        // `mkdirs` runs before the file is opened so the first share does not fail on a missing
        // directory.
        val directory = File(context.cacheDir, "shares").apply { mkdirs() }
        // The name is fixed, so each image share overwrites the previous file.
        val output = File(directory, "pametan-tiket.png")
        // `use` closes the stream after compression. `recycle` only comes afterwards, because
        // compressing needs the pixels.
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        // The authority must match a provider that covers the `shares` cache path; otherwise
        // `getUriForFile` throws.
        val uri = FileProvider.getUriForFile(context, "rs.galrezo.android.fileprovider", output)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "Pametan Tiket – https://ticket-app.example")
            // Grants the receiving app read access to the content URI, which it could not
            // otherwise open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Podeli sliku tiketa"))
    }

    fun render(ticket: TicketResult): Bitmap {
        val width = 1080
        // The height is a 240 px header, 218 px per pick and a 140 px footer. For example, 3 picks
        // give 240 + 654 + 140 = 1034.
        val height = 240 + ticket.picks.size * 218 + 140
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(7, 25, 31))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Resets color, size and typeface on every call because the same `paint` is also used for
        // the card backgrounds. It clips every string to 66 characters.
        fun text(value: String, x: Float, y: Float, size: Float, color: Int = Color.WHITE, bold: Boolean = false) {
            paint.color = color
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            canvas.drawText(value.take(66), x, y, paint)
        }

        text("PAMETAN TIKET", 56f, 95f, 50f, Color.rgb(76, 212, 150), true)
        text(
            if (ticket.isBasketball) "Košarka • statistički predlozi • bez garancije" else "Statistički predlozi • bez garancije prolaza",
            56f, 151f, 27f
        )

        ticket.picks.forEachIndexed { index, pick ->
            val y = 240f + index * 218f
            paint.color = Color.rgb(22, 43, 50)
            canvas.drawRoundRect(40f, y - 44f, 1040f, y + 144f, 24f, 24f, paint)
            if (pick.isPlayerPick) {
                text("${index + 1}. ${pick.player.take(40)}", 64f, y + 7f, 38f, Color.WHITE, true)
                text("${pick.tipCode} • ${pick.marketLabel}", 64f, y + 61f, 29f, Color.rgb(125, 211, 252))
                text("${pick.home.take(26)} – ${pick.away.take(26)}", 64f, y + 111f, 26f, Color.rgb(170, 190, 196))
                // Right-hand score at x = 900; the player name is clipped to 40 characters so it
                // does not run into it.
                text("${"%.1f".format(Locale.US, pick.modelScore)}%", 900f, y + 7f, 32f, Color.rgb(76, 212, 150), true)
            } else {
                // Team names are clipped shorter here (23 vs 26) because this line uses a larger
                // font.
                text("${index + 1}. ${pick.home.take(23)} – ${pick.away.take(23)}", 64f, y + 7f, 33f, Color.WHITE, true)
                text("${pick.tipCode} • ${pick.tipName}", 64f, y + 61f, 29f)
                text("Model score: ${"%.1f".format(Locale.US, pick.modelScore)}%", 64f, y + 111f, 29f, Color.rgb(76, 212, 150))
            }
        }
        // The footer baseline sits 50 px above the bottom, inside the 140 px reserved for it.
        text("ticket-app.example  •  18+ Igraj odgovorno.", 54f, (height - 50).toFloat(), 27f)
        return bitmap
    }
}
