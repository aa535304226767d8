package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * The tickets of sent reports are kept on the JaldeZa server, not on the tablet: this opens its
 * site in the browser.
 */
internal class OpenSupportArchive(private val context: Context) : () -> Unit {
    override fun invoke() {
        val opened = runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(SERVER_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        if (!opened) Toast.makeText(context, "Aucun navigateur disponible sur cet appareil.", Toast.LENGTH_LONG).show()
    }
}
