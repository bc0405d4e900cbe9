package com.garsatro.vpn

/** Флаг, читаемый и записываемый из разных потоков. */
class Sent { @Volatile var yes = false }
