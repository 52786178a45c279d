// Stand-in for the maker's job model library (not available): the job, its executions, journal, files and the
// messages sent to workers, as the job service uses them.
package fr.aquasys.daeau.job.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Job(id: Long, name: String, description: Option[String], cron: Option[String], parameters: Option[String],
               jobType: Option[String], user: String, jobNextId: Option[Long], managers: Option[String],
               login: Option[String] = None) {
  def toLight: Seq[Option[Any]] = Seq(Some(id), Some(name), description, cron, jobType, jobNextId, managers, login)
}

object Job {
  implicit val writes: OWrites[Job] = Json.writes[Job]
}

case class JobExecution(id: Long, date: DateTime, jobId: Long, statusCode: Option[Int] = None)

object JobExecution {
  implicit val reads: Reads[JobExecution] = Json.reads[JobExecution]
  implicit val writes: OWrites[JobExecution] = Json.writes[JobExecution]
}

case class JobLog(jobExecutionId: Long, date: Option[DateTime], status: Option[String], value: Option[String],
                  station: Option[String])

object JobLog {
  val ERROR: String = JobState.ERROR
  val CREATION_STATION = "creationStation"
  val VOLUME_SAMPLES = "volumeSamples"
  val VOLUME_ANALYSIS = "volumeAnalysis"
  val START_DATA = "startData"
  val END_DATA = "endData"
  val START_CALL_WS = "startCallWS"
  val END_CALL_WS = "endCallWS"

  implicit val writes: OWrites[JobLog] = Json.writes[JobLog]
}

object JobState {
  val ERROR = "error"
  val INFO = "info"
}

case class JobFile(jobExecutionId: Long, fileName: String, status: Option[String])

object JobFile {
  implicit val writes: OWrites[JobFile] = Json.writes[JobFile]
}

/**
 * What a worker receives to run a job: the job's own station lists travel in `parameters` or `filters`. Not a case
 * class: a field named wait would override Object.wait.
 */
class JobParameters(val jobType: String, val routingKey: String, val jobExecutionId: Long, val waitAnswer: Option[Boolean],
                    val reply: Option[Boolean], val parameters: Option[Seq[String]], val filters: Option[Seq[String]]) {
  def copy(routingKey: String = routingKey, jobExecutionId: Long = jobExecutionId, wait: Option[Boolean] = waitAnswer,
           reply: Option[Boolean] = reply): JobParameters =
    new JobParameters(jobType, routingKey, jobExecutionId, wait, reply, parameters, filters)
}

object JobParameters {
  implicit val writes: OFormat[JobParameters] = ((JsPath \ "jobType").format[String] and
    (JsPath \ "routingKey").formatWithDefault[String]("") and (JsPath \ "jobExecutionId").formatWithDefault[Long](0) and
    (JsPath \ "wait").formatNullable[Boolean] and (JsPath \ "reply").formatNullable[Boolean] and
    (JsPath \ "parameters").formatNullable[Seq[String]] and (JsPath \ "filters").formatNullable[Seq[String]])(
    new JobParameters(_, _, _, _, _, _, _),
    p => (p.jobType, p.routingKey, p.jobExecutionId, p.waitAnswer, p.reply, p.parameters, p.filters))
}

case class GenericData(code: Option[String], date: Option[DateTime], value: Option[Double])

object GenericData {
  implicit val format: OFormat[GenericData] = Json.format[GenericData]
}
