/*
 * WorkManager worker that runs Checks.all with its context and reports success once that call
 * returns.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CheckWorker(private val ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result { Checks.all(ctx); return Result.success() }
}
