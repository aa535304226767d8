package fr.jaldeza.app

import android.content.Context

private const val ECG_RECEIVER_PREFS = "jaldeza_ecg_receiver"
private const val ECG_FTP_PASSWORD_KEY = "ftp_password"

/** The rule the password dialog announces: 6 to 64 characters, no whitespace. */
internal fun validEcgFtpPassword(password: String): Boolean =
    password.length in 6..64 && password.none { it.isWhitespace() }

/** Refuses an invalid password and reports whether the new one is stored. */
fun saveEcgFtpPassword(context: Context, password: String): Boolean =
    validEcgFtpPassword(password) &&
        context.getSharedPreferences(ECG_RECEIVER_PREFS, Context.MODE_PRIVATE).edit()
            .putString(ECG_FTP_PASSWORD_KEY, password).commit()

/** The saved password, or "" when none is saved yet, so the dialog opens before any start. */
fun loadEcgFtpPassword(context: Context): String =
    context.getSharedPreferences(ECG_RECEIVER_PREFS, Context.MODE_PRIVATE)
        .getString(ECG_FTP_PASSWORD_KEY, null)
        ?.takeIf(::validEcgFtpPassword)
        .orEmpty()
