package org.fenvotra.dailystudy.host

import android.app.job.JobInfo
import android.app.job.JobWorkItem

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/**
 * Host stand-in: Robolectric's JobScheduler keeps an enqueued job and drops its work item; this
 * one also hands the work to Host, which runs it as JobScheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class HostJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {

    @Implementation
    public override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        val result = super.enqueue(job, work)
        Host.enqueueWork(job, work.intent)
        return result
    }
}
