package job

import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.{Job, JobExecution}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsObject, Json}
import util.JobTypeUtil

object AbstractFormat extends Producer {
  /**
   * Starts an execution of the job: its parameters go with the execution id to the workers of its type
   * @param chained true when the job is started by the job before it in a chain
   * @return the id of the execution
   */
  def execute(job: Job, chained: Boolean = false, jobExecutionDao: JobExecutionDao, logUtil: LogUtil): Option[Long] =
    jobExecutionDao.insert(JobExecution(0, DateTime.now(), job.id)).map(jobExecutionId => {
      val message = Json.parse(job.parameters.getOrElse("{}")).as[JsObject] ++
        Json.obj("jobExecutionId" -> jobExecutionId, "chained" -> chained)
      sendTopic(JobTypeUtil.getRoutingKey(job.jobType.getOrElse("")), message.toString)
      logUtil.debug("Execute job " + job.id + " : execution " + jobExecutionId)
      jobExecutionId
    })
}
