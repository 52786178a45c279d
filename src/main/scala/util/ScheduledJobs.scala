/*
 * Bridges saved jobs to Quartz. start keeps the DAO and logger in shared vars and registers each
 * job that has a cron under its id as key. When a trigger fires, ScheduledJob takes the job back
 * from the data map and starts it through AbstractFormat.execute. update removes the job and
 * registers it again under the same key.
 */
package util

import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.Job
import fr.aquasys.rabbitmq.util.LogUtil
import job.AbstractFormat
import org.quartz._
import org.quartz.impl.StdSchedulerFactory

/** Starts each job that has a cron expression (with seconds, as "0 0 6 * * ?") when it is due */
object ScheduledJobs {
  /**
   * Read by ScheduledJob, which Quartz builds itself through its no-argument constructor, so these
   * values cannot be injected into it.
   */
  private[util] var jobExecutionDao: JobExecutionDao = _
  private[util] var logUtil: LogUtil = _

  private lazy val scheduler = {
    val scheduler = StdSchedulerFactory.getDefaultScheduler
    scheduler.start()
    scheduler
  }

  def start(jobs: Seq[Job], jobExecutionDao: JobExecutionDao, logUtil: LogUtil): Unit = {
    this.jobExecutionDao = jobExecutionDao
    this.logUtil = logUtil
    jobs.foreach(job => insert(job.id, job))
  }

  def insert(id: Long, job: Job): Unit = job.cron.foreach(cron => {
    val data = new JobDataMap()
    data.put("job", job.copy(id = id))
    scheduler.scheduleJob(JobBuilder.newJob(classOf[ScheduledJob]).withIdentity(id.toString).usingJobData(data).build(),
      TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(cron)).build())
  })

  def update(job: Job): Unit = {
    delete(job.id)
    insert(job.id, job)
  }

  def delete(jobId: Long): Unit = scheduler.deleteJob(JobKey.jobKey(jobId.toString))
}

class ScheduledJob extends org.quartz.Job {
  override def execute(context: JobExecutionContext): Unit =
    AbstractFormat.execute(context.getMergedJobDataMap.get("job").asInstanceOf[Job],
      jobExecutionDao = ScheduledJobs.jobExecutionDao, logUtil = ScheduledJobs.logUtil)
}
