package com.garsatro.vpn

/** A problem the user can read. */
class ApiError(val status: Int, override val message: String, val body: Any? = null) : Exception(message)
