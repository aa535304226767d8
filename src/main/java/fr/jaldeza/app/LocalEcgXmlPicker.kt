package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Document picker for an aECG XML file kept on the tablet: files that would first have to be
 * downloaded from a cloud are not offered, so the check reads only what is already here.
 */
internal class LocalEcgXmlPicker : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
}
