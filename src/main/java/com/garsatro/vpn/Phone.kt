/*
 * Builds a device name and a User-Agent once, when the object is first used, from Build fields.
 */
package com.garsatro.vpn

import android.os.Build

/** Human device name ("Manufacturer Model") and an HTTP User-Agent
 *  of the form "App/ver (platform; device)". */
object Phone {
    val name: String = run {
        val man = (Build.MANUFACTURER ?: "").trim().let {
            if (it.isEmpty()) it else it.replaceFirstChar { c -> c.uppercase() }
        }
        val model = (Build.MODEL ?: "").trim()
        // Manufacturer "samsung" and model "SM-G991B" give "Samsung SM-G991B", while model "Pixel
        // 7" is not prefixed when the manufacturer is empty, because every string starts with "".
        val combined = if (model.startsWith(man, ignoreCase = true)) model else "$man $model"
        combined.trim().ifEmpty { "Android" }.take(50)
    }

    /**
     * Keeps only ASCII letters, digits, spaces and ._+-, so the header value carries no other
     * characters.
     */
    private fun plain(s: String) = s.replace(Regex("[^A-Za-z0-9 ._+-]"), "").trim()

    val agent: String = run {
        val os = plain(Build.VERSION.RELEASE ?: "").ifEmpty { "?" }
        "GarsaTroVPN-Android/1.0.22 (Android $os; ${plain(name).ifEmpty { "Android" }})"
    }
}
