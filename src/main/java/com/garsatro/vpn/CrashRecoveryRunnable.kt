/*
 * Clears the loading indicator and asks the user, through the model, to try again.
 */
package com.garsatro.vpn

// Сторож: снимает индикатор загрузки и просит повторить попытку.
class CrashRecoveryRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val model = activity.model
        model.loading = false
        model.say("Что-то пошло не так, попробуйте ещё раз")
    }
}
