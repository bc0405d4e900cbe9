package com.garsatro.vpn

import android.net.Uri

/** Вложение: uri, имя и MIME-тип. */
class Attach(val uri: Uri, val name: String, val mime: String)
