package fr.jaldeza.app

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The technical part of a support report: app, device and the last photo failure code. No patient
 * data goes in it; the crew sees it in the preview before consenting.
 */
internal fun supportTechnical(context: Context): JSONObject =
    JSONObject()
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("android", Build.VERSION.SDK_INT)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("network", operationalNetworkAppearance(context).label)
        .put("freeStorageMb", context.filesDir.usableSpace / (1024 * 1024))
        .put("photoDiagnostic", SupportPhotoDiagnostic.code)

/** Shows the outbox as stored, after each save or removal. */
internal fun reloadSupport(context: Context, rows: MutableState<List<JSONObject>>) {
    rows.value = SupportOutbox.read(context)
}
