/*
 * Handles job-management messages: each public handler takes a JSON message, validates it with a
 * Play Reads, calls the DAOs and returns a JSON string, which is either the result or an object
 * with an "error" code. Create, update and delete write the database first and then keep the
 * in-memory ScheduledJobs registry in step. Runs start through AbstractFormat.execute or, for
 * manual runs, through an RPC sent by the inherited Producer. complete() chains the next job,
 * pushes an SSE event and mails error summaries, throttled per job through the shared mutable
 * notifError map. Other handlers build an XLS export of executions, filter a job table by user
 * rights and manager codes, and edit the station-code lists stored inside a job's parameters.
 */
package controllers

import java.io._

import javax.inject.{Inject, Singleton}
import domain.{JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.anorms.AnormJobDao
import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobFileDao, JobLogsDao}
import fr.aquasys.daeau.job.model.JobState.{ERROR, INFO}
import fr.aquasys.daeau.job.model._
import fr.aquasys.daeau.user.itf.UserDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.LogUtil.error
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import fr.aquasys.rabbitmq.util.{DateUtil, ErrorUtil, LogUtil, SSEUtil}
import fr.aquasys.utils.{JobLogUtil, SieauFilteredTableLine, StringUtil}
import jobTable.{JobTableDao, JobTableInput}
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.util.CellRangeAddress
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.WSClient
import _root_.util.{JobTypeUtil, ScheduledJobs}
import job.AbstractFormat
import fr.aquasys.utils.WSUtil.postAqua6BO
import fr.aquasys.rabbitmq.util.JobType.{ERA5, MF_OBS, TAP_WATER, WS_ADES_PIEZO, WS_ADES_QUALITO}
import org.apache.poi.ss.usermodel.HorizontalAlignment

import scala.concurrent.duration.DurationInt
import scala.concurrent.Await
import scala.io.Source
import scala.util.{Failure, Success, Try, Using}
import scala.collection.parallel.CollectionConverters._

/**
 * As a singleton, one instance and so one notifError map serve every message. The constructor
 * parameters are implicit, so they are in scope for calls that take matching implicits.
 */
@Singleton
class JobController @Inject()(implicit ws: WSClient, jobDao: AnormJobDao, jobExecutionDao: JobExecutionDao,
   jobLogDao: JobLogsDao, logUtil: LogUtil, userDao: UserDao, sieauParametersDao: SieauParametersDao,
                              jobFileDao: JobFileDao, jobTableDao: JobTableDao, jobLogUtil: JobLogUtil,
                              sse: SSEUtil) extends Producer {

  /**
   * Requires "user"; a missing "lightMode" reads as None, which getAll treats like false and
   * answers with full job JSON.
   */
  val jobAllRead: Reads[(String, Option[Boolean])] = ((JsPath \ "user").read[String] and
    (JsPath \ "lightMode").readNullable[Boolean]).tupled

  /**
   * Maps a job id to the time handleError last mailed for it. complete() reads it to decide
   * whether a new error mail is due. It is replaced by an empty map if that check throws.
   */
  private var notifError : scala.collection.mutable.Map[Long, DateTime] = scala.collection.mutable.Map()

  /**
   * Used by getJobsWithStation: "code" is required and "dataType" is optional.
   */
  val codeAndDataTypeReads: Reads[(String, Option[String])] = ((JsPath \ "code").read[String] and
    (JsPath \ "dataType").readNullable[String]).tupled

  /**
   * Used by addStationToJob and removeStationFromJob; "dataType" only matters for the job types
   * whose key in getKey depends on it.
   */
  val jobHasStationRead: Reads[(Long, String, Option[String])] = ((JsPath \ "jobId").read[Long] and
    (JsPath \ "code").read[String] and (JsPath \ "dataType").readNullable[String]).tupled

  /**
   * Used by updateChain: the job id and the full ordered list of chained job ids.
   */
  val updateChainReads: Reads[(Long, Seq[Long])] = ((JsPath \ "jobId").read[Long] and
    (JsPath \ "chain").read[Seq[Long]]).tupled

  val toProcessRead: Reads[(Long, Long, String)] = ((JsPath \ "jobId").read[Long] and
    (JsPath \ "executionId").read[Long] and (JsPath \ "fileName").read[String]).tupled

  /**
   * Only jobExecutionId is used by getJobByJobExecutionId; "user" must still be present for
   * validation to pass.
   */
  val fetchByExecution: Reads[(Long, String)] = ((JsPath \ "jobExecutionId").read[Long] and (JsPath \ "user").read[String]).tupled

  /**
   * Returns the stored job as JSON with its generated id, {"error":400} if validation fails, or
   * {"error":500} if the insert returns no id.
   */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobInput](JobInput.readJob).fold(
      error => {
        logUtil.error("Error validate Json to create job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      jobInput => {
        // Parameters are stored only when both jobType and parameters are given. The given object
        // is deep-merged over {"jobType","routingKey"}, so its own keys win on conflict. For
        // example, jobType "x" with {"filters":[...]} becomes {"jobType":"x","routingKey":<key for
        // x>,"filters":[...]}. The parameters must be a JSON object, because as[JsObject] throws
        // otherwise.
        val parameters = jobInput.jobType.flatMap(jType =>
          jobInput.parameters.map(p =>
            (Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType))
              deepMerge p.as[JsObject]).toString()))
        // The id passed here is 0; the id returned by insert is the one used for scheduling and in
        // the response.
        val job = Job(0, jobInput.name, jobInput.description, jobInput.cron, parameters,
          jobInput.jobType, jobInput.user, None, jobInput.managers)

        jobDao.insert(job) match {
          case Some(id) => {
            logUtil.debug("Insert job : " + job.name)
            // Registered only after a successful insert, so the scheduler gets the database id.
            ScheduledJobs.insert(id, job)

            Json.toJson(job.copy(id = id)).toString
          }
          case None => {
            logUtil.error("Error to insert job")
            Json.obj("error" -> 500).toString
          }
        }
      }
    )
  }

  /**
   * Needs jobInput.id: the .get throws when it is absent. Only the listed fields are replaced; the
   * stored job keeps the rest. Parameters are rebuilt as in create, so omitting jobType or
   * parameters clears them to None.
   */
  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobInput](JobInput.readJob).fold(
      error => {
        logUtil.error("Error validate Json to update job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      jobInput => {
        jobDao.find(jobInput.id.get) match {
          case Some(job) =>
            val parameters = jobInput.jobType.flatMap(jType =>
              jobInput.parameters.map(p =>
                (Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType))
                  deepMerge p.as[JsObject]).toString()))
            val newJob = job.copy(name = jobInput.name, description = jobInput.description,
              cron = jobInput.cron, parameters = parameters, jobType = jobInput.jobType,
              user = jobInput.user, managers = jobInput.managers)
            jobDao.update(newJob)
            logUtil.debug("Update job " + newJob.id + " for user " + jobInput.user)
            // Pushes the new cron and parameters to the scheduler after the database write.
            ScheduledJobs.update(newJob)
            Json.obj("status" -> 200).toString
          case None =>
            logUtil.error("Job " + jobInput.name + " not found for user " + jobInput.user)
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
   * The delete is scoped by the user read from the message. The job is then unregistered, and 200
   * is returned whatever the DAO matched.
   */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error("Error validate Json to delete job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        // This user shadows the method parameter of the same name.
        val (jobId, user) = input
        jobDao.delete(jobId, user)
        ScheduledJobs.delete(jobId)
        Json.obj("status" -> 200).toString
      }
    )
  }

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error("Error validate Json to get job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (jobId, login) = input
        userDao.get(login) match {
          case Some(user) =>
            // Only users whose isAdmin or metadata flag is "1" may read a job by id. Others get
            // the same 404 "user not found" answer as an unknown login.
            if (!user.isAdmin.contains("1") && !user.metadata.contains("1"))
              Json.obj("error" -> 404, "message" -> "user not found").toString()
            else {
              jobDao.findId(jobId) match {
                case Some(job) =>
                  logUtil.debug("Job found with all access and jobId : " + jobId)
                  Json.toJson(job).toString
                case None =>
                  logUtil.debug("No job found with all access and jobId : " + jobId)
                  Json.obj("error" -> 404).toString
              }
            }
          case None =>
            Json.obj("error" -> 404, "message" -> "user not found").toString()
        }

      }
    )
  }

  /**
   * Builds an HSSF workbook: row 0 holds the title, rows 1 to 3 hold per-execution headers, and
   * one row per station starts at row 4. Each execution gets a nine-column block starting at
   * column 1, so the first block is columns 1–9 and the second starts at 10. Block offsets are: +0
   * error, +1 creation mark, +2 to +7 counts and dates. Returns {"error":204} when the job has no
   * executions and {"error":400} on bad input.
   */
  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads) match{
      case input: JsSuccess[(Long, String)] =>
        val id = input.get._1
        val executions = jobExecutionDao.getByJobId(id)

        if (executions.length == 0)
          Json.obj("error" -> 204).toString()
        else {
          val byteOut = new ByteArrayOutputStream
          val workbook = new HSSFWorkbook()
          val worksheet = workbook.createSheet("Executions")

          val cellStyle = workbook.createCellStyle
          val createHelper = workbook.getCreationHelper
          cellStyle.setDataFormat(createHelper.createDataFormat.getFormat("dd/MM/yyyy h:mm"))
          cellStyle.setAlignment(HorizontalAlignment.CENTER)

          val rowJob = worksheet.createRow(0)
          val cellJob = rowJob.createCell(0)
          cellJob.setCellValue("Traitement d'intégration n° : " + id)

          val row0 = worksheet.createRow(1)
          val row1 = worksheet.createRow(2)
          val row2 = worksheet.createRow(3)

          var counterCellDate = 1
          var counterRowStation = 4

          // Logs are gathered for every execution, but only logs of the 25 executions placed in
          // columns below reach a cell.
          var logs = scala.collection.mutable.ListBuffer[JobLog]()

          executions.map(execution => {
            logs ++= jobLogDao.getByJobExecutionId(execution.id)
          })

          // Sorting by id and reversing puts the highest ids first, left to right, capped at 25.
          // Each element pairs an execution with its first column, which the station rows use to
          // place their cells.
          val executionTables = executions.sortBy(e => e.id).reverse.take(25).map(execution => {
            val retour = (execution, counterCellDate)
            val cellExecution = row0.createCell(counterCellDate)
            cellExecution.setCellValue("Exécution n° : " + execution.id)
            cellExecution.getCellStyle.setAlignment(HorizontalAlignment.CENTER)

            val cellDate = row1.createCell(counterCellDate)
            cellDate.setCellValue(execution.date.toDate)
            cellDate.setCellStyle(cellStyle)

            // Merges the execution-label row and the date row across the nine columns of this
            // block (start to start+8).
            worksheet.addMergedRegion(new CellRangeAddress(1,1,counterCellDate,counterCellDate+8))
            worksheet.addMergedRegion(new CellRangeAddress(2,2,counterCellDate,counterCellDate+8))

            val cellB2 = row2.createCell(counterCellDate)
            cellB2.setCellValue("Erreur")

            val cellB3 = row2.createCell(counterCellDate +1)
            cellB3.setCellValue("Création")

            val cellB4 = row2.createCell(counterCellDate +2)
            cellB4.setCellValue("Nombre de prélèvements")

            val cellB5 = row2.createCell(counterCellDate +3)
            cellB5.setCellValue("Nombre d'analyses")

            val cellB6 = row2.createCell(counterCellDate +4)
            cellB6.setCellValue("Date de début des données intégrées")

            val cellB7 = row2.createCell(counterCellDate +5)
            cellB7.setCellValue("Date de fin des données intégrées")

            val cellB8 = row2.createCell(counterCellDate +6)
            cellB8.setCellValue("Date de début de la recherche")

            val cellB9 = row2.createCell(counterCellDate +7)
            cellB9.setCellValue("Date de fin de la recherche")

            counterCellDate += 9
            retour
          })

          // One row per distinct station value; logs without a station share a row with an empty
          // label. Row order follows the groupBy map, not station order.
          logs.groupBy(l => l.station).foreach(l => {
            val rowStation = worksheet.createRow(counterRowStation)
            val cellSamples = rowStation.createCell(0)
            cellSamples.setCellValue(l._1.getOrElse(""))
            executionTables.foreach(e => {
              // Only the first ERROR log for this station and execution is written, at the block's
              // first column.
              l._2.find(p => p.status.contains(JobLog.ERROR) && p.jobExecutionId == e._1.id) match {
                case Some(log) =>
                  val cellSamples = rowStation.createCell(e._2)
                  cellSamples.setCellValue(log.value.getOrElse(""))
                case None =>
              }
              // Any CREATION_STATION log for this station and execution puts an "x" at offset +1.
              l._2.find(p => p.status.contains(JobLog.CREATION_STATION) && p.jobExecutionId == e._1.id) match {
                case Some(log) =>
                  val cellSamples = rowStation.createCell(e._2 + 1)
                  cellSamples.setCellValue("x")
                case None =>
              }
              // Status-to-offset table for the remaining columns: samples +2, analyses +3, data
              // start/end +4/+5, search start/end +6/+7.
              var comments = List[(String,Int)]()
              comments = comments :+ (JobLog.VOLUME_SAMPLES, 2)
              comments = comments :+ (JobLog.VOLUME_ANALYSIS, 3)
              comments = comments :+ (JobLog.START_DATA,4)
              comments = comments :+ (JobLog.END_DATA,5)
              comments = comments :+ (JobLog.START_CALL_WS,6)
              comments = comments :+ (JobLog.END_CALL_WS,7)
              l._2.foreach(jobLog => {
                comments.find(c => jobLog.status.contains(c._1) && jobLog.jobExecutionId == e._1.id) match {
                  case Some(comment) =>
                    val cell = rowStation.createCell(e._2 + comment._2)
                    cell.setCellValue(jobLog.value.getOrElse(""))
                  case None =>
                }
              })
            })
            counterRowStation += 1
          })

          // Writes the whole workbook into memory. toByteArray still returns the bytes after close
          // on a ByteArrayOutputStream.
          workbook.write(byteOut)
          byteOut.close()

          // The byte array is serialized by Play JSON as an array of numbers under "content", with
          // the file named integration<id>.xls.
          Json.obj("file" -> Json.obj("filename"->("integration"+id+".xls"),"content"->byteOut.toByteArray)).toString
        }
      case e: JsError =>
        logUtil.error("Error validate Json to export xls job :\n" + JsError.toJson(e).toString())
        Json.obj("error" -> 400).toString
    }
  }

  /**
   * Users without the admin or metadata flag get only jobs found by their login; others get all
   * jobs. With lightMode true, each job's light form is stringified and joined by hand into a JSON
   * array.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Option[Boolean])](jobAllRead).fold(
      error => {
        logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (login, lightMode) = input
        userDao.get(login) match {
          case Some(user) =>
            val jobs = if (!user.isAdmin.contains("1") && !user.metadata.contains("1")) {
              jobDao.find(login)
            } else
              jobDao.getAll

          if (lightMode.contains(true)) {
            "[" + jobs.map(j => StringUtil.stringify(j.toLight)).mkString(",") + "]"
          } else {
            Json.toJson(jobs).toString
          }
          case None =>
            Json.obj("error" -> 404, "message" -> "user not found").toString()
        }

      }
    )
  }

  /**
   * Same rights rule as getAll. Executions for all returned job ids are fetched in one call and
   * sent next to the jobs.
   */
  def getFullJobs(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](JobReadInput.userRead).fold(
      error => {
        logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      login => {
        userDao.get(login) match {
          case Some(user) =>
            val jobs = if (!user.isAdmin.contains("1") && !user.metadata.contains("1")) {
              jobDao.find(login)
            } else
              jobDao.getAll

            val jobIds = jobs.map(x => x.id)
            val executions = jobExecutionDao.getJobsById(jobIds)

            Json.obj(
              "jobs" -> jobs,
              "executions" -> executions
            ).toString
          case None =>
            Json.obj("error" -> 404, "message" -> "user not found").toString()
        }
      }
    )
  }

  /**
   * The tuple is (job type, login): the login drives the rights check, and the type filters both
   * branches.
   */
  def getJobsByType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, String)](JobReadInput.jobTypeRead).fold(
      error => {
        logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      read => {
        userDao.get(read._2) match {
          case Some(user) =>
            val jobs = if (!user.isAdmin.contains("1") && !user.metadata.contains("1")) {
              jobDao.findByType(read._1, read._2)
            } else
              jobDao.getAllByType(read._1)
            Json.toJson(jobs).toString
          case None =>
            Json.obj("error" -> 404, "message" -> "user not found").toString()
        }
      }
    )
  }

  /**
   * The tuple is (jobId, login, execution limit, excludeEmpty, file limit, showHistory).
   * Restricted users see the job only if find(jobId, login) returns it. nbExecutions and nbFiles
   * come from separate count queries given only the job id, so the limits do not reduce them.
   */
  def getFullJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String,Option[Int],Option[Boolean],Option[Int],Option[Boolean])](JobReadInput.jobFullRead).fold(
      error => {
        logUtil.error("Error validate Json to get job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (jobId, login, limit, excludeEmpty, fileLimit, showHistory) = input
        userDao.get(login) match {
          case Some(user) =>
            val job = if (!user.isAdmin.contains("1") && !user.metadata.contains("1"))
              jobDao.find(jobId, login)
            else jobDao.findId(jobId)

            job match {
              case Some(job) =>
                val executions = jobExecutionDao.getJobsById(Seq(job.id), limit, excludeEmpty)
                // showHistory true lists files with history; otherwise the history-less query is
                // used. Both apply fileLimit.
                val files = if(showHistory.contains(true))
                  jobFileDao.getFiles(jobId, fileLimit)
                else
                    jobFileDao.getFilesWithoutHistory(jobId, fileLimit)

                Json.obj(
                  "job" -> job,
                  "executions" -> executions,
                  "nbExecutions" -> jobExecutionDao.getNbExecutions(jobId),
                  "files" -> files,
                  "nbFiles" -> jobFileDao.getNbFiles(jobId)
                ).toString
              case None =>
                Json.obj("error" -> 404).toString
            }
          case None =>
            Json.obj("error" -> 404, "message" -> "user not found").toString()
        }
      }
    )
  }

  /**
   * Returns {"execution": id} when a run starts, 404 for an unknown job, or 429 while a run is
   * pending.
   */
  def execute(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error("Error validate Json to execute job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      reads => {
        jobDao.find(reads._1) match {
          case Some(job) =>
            // Fetches at most one execution (limit Some(1)). If it has no status code yet, the run
            // is treated as still going and a new one is refused.
            val lastExec = jobExecutionDao.getByJobId(job.id, Some(1))
            if(lastExec.nonEmpty && lastExec.head.statusCode.isEmpty)
              Json.obj("error" -> 429).toString
            else {
              // The requesting user is recorded on the job before the run starts.
              jobDao.updateJobUser(reads._1, reads._2)
              val jobExecutionId = AbstractFormat.execute(job, jobExecutionDao = jobExecutionDao, logUtil = logUtil)
              Json.obj("execution" -> jobExecutionId).toString
            }
          case None =>
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
   * Inserts an execution whose job id is -1, then sends the parameters over RPC on the type's
   * routing key plus ".rpc", with wait and reply set. It blocks up to 3 minutes for a
   * Seq[GenericData]. A timeout or any failure in the Try gives {"error":500} with the exception
   * message. A failed execution insert returns an empty string.
   */
  def executeManually(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobParameters](JobParameters.writes).fold(
      error => {
        logUtil.error("Error validate Json to execute job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      jobInput => {
        (jobExecutionDao.insert(JobExecution(0, DateTime.now(), -1)) match {
          case Some(jobExecutionId) =>
            val routingKey = JobTypeUtil.getRoutingKey(jobInput.jobType) + ".rpc"
            val jobParameter = jobInput.copy(jobExecutionId = jobExecutionId, routingKey = routingKey,
              wait = Some(true), reply = Some(true))

            Try[String] {
              val newData = Await.result(
                sendRPC[Seq[GenericData]](routingKey, Json.toJson(jobParameter).toString()), 3.minutes)
              // Logs are read before being deleted so they can be returned, and the deletion
              // leaves no stored logs for this manual run.
              val logs = jobLogDao.getByJobExecutionId(jobExecutionId)
              jobLogDao.deleteByJobExecutionId(jobExecutionId)

              Json.obj("measures" -> Json.toJson(newData), "logs" -> Json.toJson(logs),
                "jobExecutionId" -> jobExecutionId).toString()
            } match {
              case Success(res) => res
              case Failure(error) =>
                logUtil.error(error.getMessage)
                logUtil.printError(error)
                Json.obj("error" -> 500, "message" -> error.getMessage).toString()
            }
          case None =>
            error("Error to insert execution for job " + -1)
            ""
        })
      }
    )
  }

  /**
   * Publishes a mail request on the MAIL_SEND topic, with a subject of the form "Job <type>,
   * Execution n°<id>" and an HTML body.
   */
  private def sendMail(email: String, message: String, executionId: Long, jobType: String): Unit = {
    val body = Json.obj(
      "message" -> message,
      "subject" -> ("Job " + jobType + ", Execution n°" + executionId),
      "from" -> "support@company.example",
      "to" -> email,
      "isHtml" -> true
    )
    sendTopic(MailRouting.MAIL_SEND, body.toString())
  }

  /**
   * Reads three values from the parameter table for the account, token and sender. Double quotes
   * in the HTML become single quotes and backslashes are stripped before the body is posted to the
   * back-office mail service.
   */
  def sendMailSendEhic(emails: Seq[String], subject: String, message: String): Unit = {
    val smsId = sieauParametersDao.getValue("smsId")
    val smsToken = sieauParametersDao.getValue("smsToken")
    val userSendEthicMail = sieauParametersDao.getValue("userSendEthicMail")

    val body = Json.obj(
      "infosOperation" -> Json.obj(
        "name"         -> subject,
        "subject"      -> subject,
        "fromName"     -> userSendEthicMail,
        "fromMail"     -> userSendEthicMail,
        "replyTo"      -> userSendEthicMail,
        "html"         -> message.replace("\"", "'").replace("\\", ""),
        "listContacts" -> emails
      ),
      "key" -> smsToken,
      "numAccount" -> smsId)

    postAqua6BO[JsValue]("https://backoffice.example/services/mail/createOperationAndLauchSendEthic", body.toString())
  }

  /**
   * Loads /template-mail.html from the classpath, closing the Source through Using.resource. The
   * lines are joined with no separator and the placeholders are filled. A missing parameter or
   * APPLICATION_URL variable becomes an empty string.
   */
  private def getMailContent(content: String, executionId: Long, executionName: String): String = {
    val parameters = sieauParametersDao.getAll()
    Using.resource(Source.fromFile(getClass.getResource("/template-mail.html").toURI))(_.getLines().mkString(""))
      .replace("{content}", content)
      .replace("{executionNum}", executionId.toString)
      .replace("{executionName}", executionName)
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
      .replace("{supportEmail}", parameters.find(p => p.parameter == "supportMailAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportAddress}", parameters.find(p => p.parameter == "companyAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportPhone}", parameters.find(p => p.parameter == "supportPhoneNumber").flatMap(_.value).getOrElse(""))
  }

  /**
   * Runs when an execution ends. It updates station completion to get a status, notifies the job's
   * login over SSE, waits 5 seconds, may start the next job in the chain, and then, for status 0,
   * may mail error logs. It returns nothing; bad input is only logged.
   */
  def complete(message: JsValue, headers: Map[String, Any], module: String, user: String): Unit = {
    message.validate[Long](JobReadInput.executionRead).fold(
      error => {
        logUtil.error("Error validate Json to complete execution :\n" + JsError.toJson(error).toString())
      },
      jobExecutionId => {

        jobExecutionDao.getById(jobExecutionId) match {
          case Some(jobExecution) =>
            logUtil.debug("Complete execution " + jobExecutionId)

            // A status of 0 is the case that can skip the chained job and is the only case that
            // checks errors for mailing.
            val status = jobExecutionDao.updateStationComplete(jobExecution)

            jobDao.findId(jobExecution.jobId) match{
              case Some(job) => {
                // job.login.get throws when the job has no login, which ends completion before
                // chaining and mailing.
                sse.send(SSERouting.JOB_COMPLETED,
                  Json.obj("job" -> Json.toJson(job), "jobExecution" -> Json.toJson(jobExecution)).toString(), job.login.get)
                Thread.sleep(5000)

                // Le job suivant n'est pas lancé si le statut vaut 0, sauf pour un utilisateur de base précis
                lazy val skipNext = status == 0 && sys.env("DATABASE_USER") != "sieau_customer"

                // skipNext is lazy, so DATABASE_USER is read only when a next job exists and the
                // status is 0. sys.env(...) throws if that variable is unset at that point.
                if (job.jobNextId.isDefined && !skipNext) {
                  jobDao.find(job.jobNextId.get).foreach(nextJob => {
                    AbstractFormat.execute(nextJob, true, jobExecutionDao, logUtil = logUtil)
                  })
                }

                // Parameters default to "{}". Mails go out only when they parse and contain
                // emails; otherwise the failure is just logged.
                Json.parse(job.parameters.getOrElse("{}")).validate[JobParameter](JobParameter.reads).fold(
                  err => {
                    logUtil.error("Cannot get parameters fot job " + jobExecution.jobId + " : " + err)
                  },
                  params => {
                    params.emails.map(emails => {
                      if(status == 0) {
                        val logs = jobLogDao.getByJobExecutionId(jobExecutionId)

                        // No error mail is sent if any log of this execution contains "Execution
                        // aborted".
                        if (!logs.exists(_.value.contains("Execution aborted"))) {
                          logs.filter(_.status.contains(ERROR)) match {
                            case errors if errors.nonEmpty =>
                              // last is the highest-id finished execution before this one.
                              // lastIsError is true when it had status 0 or when none exists,
                              // because forall on None is true.
                              val executions = jobExecutionDao.getByJobId(job.id).filter(_.statusCode.isDefined)
                              val last = executions.filter(_.id < jobExecutionId).maxByOption(_.id)
                              val lastIsError = last.forall(_.statusCode.contains(0))

                              try {
                                // The first error for a job always mails. Later errors mail when
                                // the previous run also failed or a day has passed since the last
                                // mail. Example: a mail at 10:00, then a successful run, then an
                                // error at 15:00 sends nothing; the same situation at 10:01 the
                                // next day sends a mail.
                                notifError.get(job.id) match {
                                  case None =>
                                    handleError(job, errors, jobExecutionId, emails)
                                  case Some(time) if lastIsError || DateTime.now().isAfter(time.plusDays(1)) =>
                                    handleError(job, errors, jobExecutionId, emails)
                                  case _ =>
                                }
                              } catch {
                                // If the check throws, the map is reset to empty and the mail is
                                // still sent.
                                case _: Throwable =>
                                  notifError  = scala.collection.mutable.Map[Long, DateTime]()
                                  handleError(job, errors, jobExecutionId, emails)
                              }

                            case _ =>
                          }
                        }
                      }
                    })
                  }
                )
              }
              case None =>
            }
          case None =>
        }
      }
    )
  }

  /**
   * Envoi un message d'erreur par mail à l'utilisateur pour prévenir de potentielles erreurs
   */
  private def handleError(job: Job, errors: Seq[JobLog], jobExecutionId: Long, emails: Seq[String]): Unit = {
    // The send time is recorded before any mail is built, so the throttle in complete counts this
    // notification even if sending fails.
    notifError(job.id) = DateTime.now()
    jobLogUtil.log(jobExecutionId, INFO, "send mail " + emails, "")

    // Each error becomes a red list item: log date (now if missing), the station in brackets when
    // non-empty, then the log value.
    val errorContent = errors.map(e => {
      val logDate = e.date.getOrElse(DateTime.now())
      s"""<li style="color:red;font-weight:bold">
                - ${DateUtil.format("dd/MM/yyyy HH:mm:ss", logDate) + ", " +
        (e.station.map(s => {
          if (s.nonEmpty) "[" + s + "]" else ""
        }).getOrElse(""))} : ${e.value.getOrElse("")}
                </li>
            """
    }).mkString("")

    val content =
      s"""
                                L'execution du traitement $jobExecutionId a &eacute;chou&eacute;.<br/>
                                <br/>
                                Erreurs survenues :
                                <ul>
                                    $errorContent
                                </ul>
                            """

    val messageMail = getMailContent(content, jobExecutionId, job.jobType.getOrElse(""))
    val jobType = job.jobType.getOrElse("")

    // One mail per address, sent through a parallel collection, so send order is not fixed.
    emails.toList.par.foreach(sendMail(_, messageMail, jobExecutionId, jobType))
  }

  def abortExecution(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobExecution](JobExecution.reads).fold(
      error => {
        logUtil.error("Error validate Json to get execution :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      exec => {
        // Returns whatever the DAO's abortExecution yields, under "update".
        Json.obj("update" -> jobExecutionDao.abortExecution(exec)).toString()
      }
    )
  }

  def getJobTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobTableInput].fold(
      error => ErrorUtil.jsonError("Error from job table input : " + error.toString, 400),
      input => {
        // An unknown user throws instead of returning an error JSON.
        val user = userDao.get(input.user).getOrElse(throw new Exception("user " + input.user + " not found"))

        // Newest lines come first; lines without a date count as 0 millis and sort last.
        val sqlResults = jobTableDao.getJobTable(input).sortBy(x => x.date.map(d => d.getMillis).getOrElse(0L)).reverse

        // Admins and metadata users without a contributorCode see every line. Metadata users with
        // a contributorCode see lines whose ';'-separated managers are empty or include their
        // code; for example, "3;;7" gives [3,7] and code "7" keeps the line. Everyone else gets no
        // lines. Non-numeric entries make toInt throw.
        val filtered = if(!user.isAdmin.contains("1") && (!user.metadata.contains("1") || !user.contributorCode.isEmpty)) {
          if(user.metadata.contains("1") && user.contributorCode.isDefined) {
            sqlResults.filter(j => {
              val managers = j.managers.getOrElse("").split(';').filter(_.nonEmpty).map(x => x.toInt)
              if(managers.isEmpty) true
              else
                managers.contains(user.contributorCode.get.toInt)
            })
          } else {
            Nil
          }
        } else sqlResults

        // An explicit manager filter keeps only lines that list that manager, so lines with no
        // managers are dropped here, unlike in the rights filter.
        val filtered2 = if(input.manager.isDefined) {
          filtered.filter(j => {
            val managers = j.managers.getOrElse("").split(';').filter(_.nonEmpty).map(x => x.toInt)
            if (managers.isEmpty) false
            else
              managers.contains(input.manager.get)
          })
        } else filtered

        SieauFilteredTableLine.generateJson(filtered2, input.searchValue, input.forceLoad, input.previewSize)
      }
    )
  }

  def getJobsWithStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(String, Option[String])](codeAndDataTypeReads).fold(
      error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
      params => {
        val (code, dataType) = params
        // Only the part before the first "/" is used: "123/45" queries "123", and a code without
        // "/" is used whole.
        Json.toJson(jobDao.getJobsWithStation(code.split("/", 1000)(0), dataType)).toString
      }
    )
  }

  /**
   * Chooses the key in the decoded filters object that holds the codes. MF_OBS maps to city or
   * department keys only for those dataType values and otherwise falls through to "stationCodes",
   * since guarded cases are tried in order. Unlisted types throw.
   */
  private def getKey(jobType: Option[String], dataType: Option[String]): String = {
    jobType match {
      case Some(TAP_WATER) => "codes"
      case Some(MF_OBS) if dataType.contains("cities") => "cityCodes"
      case Some(MF_OBS) if dataType.contains("departments") => "departmentCodes"
      case Some(WS_ADES_QUALITO | WS_ADES_PIEZO | MF_OBS) => "stationCodes"
      case Some(ERA5) => "cities"
      case _ => throw new Exception("Unhandled jobType")
    }
  }

  /**
   * Two layouts exist. For surfaceQualitometer, hydro and synop, codes are a top-level
   * "parameters" array. For other types, "filters" is an array whose first element is a JSON
   * string, and the codes sit under getKey's key. The code is prepended without a duplicate check.
   * Missing pieces and a job without jobType throw.
   */
  def addStationToJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String, Option[String])](jobHasStationRead).fold(
      error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
      input => {
        val (jobId, code, dataType) = input
        jobDao.findId(jobId) match {
          case None => ErrorUtil.jsonError("Job not found", 404)
          case Some(job) =>
            val parameters = Json.parse(job.parameters.getOrElse("{}")).as[JsObject]

            if (Seq("surfaceQualitometer", "hydro", "synop").contains(job.jobType.get)) {
              val parametersParams = (parameters \ "parameters").asOpt[Seq[String]]
                .getOrElse(throw new Exception("Can't find parameters"))
              val newParametersParams = code +: parametersParams
              val newParams = (parameters ++ Json.obj("parameters" -> newParametersParams)).toString()
              jobDao.update(job.copy(parameters = Some(newParams)))
            } else {
              // Example: {"filters":["{\"codes\":[\"A\"]}"]} for a TAP_WATER job, adding "B",
              // becomes {"filters":["{\"codes\":[\"B\",\"A\"]}"]}. filters is rewritten as a
              // one-element array, so any later elements are dropped.
              val filtersStr = (((parameters \ "filters").getOrElse(throw new Exception("Can't get filters")) \ 0)
                .getOrElse(throw new Exception("Can't get filters"))).as[String]
              val filters = Json.parse(filtersStr)

              val key = getKey(job.jobType, dataType)
              val codes = (filters \ key).asOpt[Seq[String]].getOrElse(throw new Exception("Can't find station key : " + key))
              val newFilters = filters.as[JsObject] ++ Json.obj(key -> Json.toJson(code +: codes))
              val newParams = (parameters ++ Json.obj("filters" -> Seq(newFilters.toString()))).toString()
              jobDao.update(job.copy(parameters = Some(newParams)))
            }
            Json.obj("update" -> 1).toString()
        }
      }
    )
  }


  /**
   * Same two layouts as addStationToJob. Every occurrence of the code is removed, and {"delete":1}
   * is returned even if nothing matched.
   */
  def removeStationFromJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String, Option[String])](jobHasStationRead).fold(
      error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
      input => {
        val (jobId, code, dataType) = input
        jobDao.findId(jobId) match {
          case None => ErrorUtil.jsonError("Job not found", 404)
          case Some(job) =>
            val parameters = Json.parse(job.parameters.getOrElse("{}")).as[JsObject]

            if (Seq("surfaceQualitometer", "hydro", "synop").contains(job.jobType.get)) {
              val parametersParams = (parameters \ "parameters").asOpt[Seq[String]]
                .getOrElse(throw new Exception("Can't find parameters"))
              val newParametersParams = parametersParams.filter(_ != code)
              val newParams = (parameters ++ Json.obj("parameters" -> newParametersParams)).toString()
              jobDao.update(job.copy(parameters = Some(newParams)))
            } else {
              val filtersStr = (((parameters \ "filters").getOrElse(throw new Exception("Can't get filters")) \ 0)
                .getOrElse(throw new Exception("Can't get filters"))).as[String]
              val filters = Json.parse(filtersStr)

              val key = getKey(job.jobType, dataType)

              val codes = (filters \ key).asOpt[Seq[String]].getOrElse(throw new Exception("Can't find station key : " + key))
              // The rebuilt filters object is serialized back to a string and stored as the only
              // element of "filters".
              val newFilters = filters.as[JsObject] ++ Json.obj(key -> Json.toJson(codes.filter(_ != code)))
              val newParams = (parameters ++ Json.obj("filters" -> Seq(newFilters.toString()))).toString()
              jobDao.update(job.copy(parameters = Some(newParams)))
            }
            Json.obj("delete" -> 1).toString()
        }
      }
    )
  }

  def getJobChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => ErrorUtil.jsonError("Can't read id in Json : " + error.toString, 400),
      input => {
        val jobId = input._1

        // Only the job id is used; the user in the message is ignored.
        Json.toJson(jobDao.getChain(jobId)).toString()
      }
    )
  }

  def updateChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Seq[Long])](updateChainReads).fold(
      error => ErrorUtil.jsonError("Can't read input : " + error.toString, 400),
      input => {
        val (jobId, chain) = input
        // The chain given in the message is handed to the DAO as is; its result is returned under
        // "update".
        Json.obj("update" -> jobDao.updateChain(jobId, chain)).toString()
      }
    )
  }

  def clearChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => ErrorUtil.jsonError("Can't read id in Json : " + error.toString, 400),
      input => {
        val jobId = input._1

        // The DAO result is turned into a JSON string and nested as a string value, so "update"
        // holds text here, unlike updateChain.
        Json.obj("update" -> Json.toJson(jobDao.clearChain(jobId)).toString()).toString()
      }
    )
  }

  def putFileToProcess(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Long, String)](toProcessRead).fold(
      error => ErrorUtil.jsonError("Can't read input : " + error.toString, 400),
      input => {
        val (jobId, executionId, fileName) = input
        // Marks the named file of that job and execution for processing and returns the DAO result
        // under "update".
        Json.obj("update" -> jobFileDao.putFileToProcess(jobId, executionId, fileName)).toString()
      }
    )
  }

  def getJobByJobExecutionId(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](fetchByExecution).fold(
      error => ErrorUtil.jsonError("Error while reading JobExecutionId : " + error.toString, 400),
      read => {
        val jobExecutionId: Long = read._1
        Json.toJson(jobDao.getJobByJobExecutionId(jobExecutionId)).toString()
      }
    )
  }

  /**
   * Ignores the message entirely and returns every quality job from the DAO.
   */
  def getAllQualityJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(jobDao.getAllQualityJob).toString()
  }

  /**
   * Ignores the message and returns the DAO's jobs for archiving.
   */
  def getJobForArchiving(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(jobDao.getJobForArchiving).toString()
  }
}
