package jobTable

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import fr.aquasys.utils.SieauFilteredTableLine
import org.joda.time.DateTime
import play.api.libs.json.Format
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx


/**
  * Job line object to display in client
  * @param jobId id of the job defined by user
  * @param jobType type of job
  * @param jobName name of the job defined by user
  * @param status current status of job
  * @param scheduled boolean if the job is scheduled
  * @param cron cron arguments
  * @param date date of last change
  * @param login login of user at the origin of the change
  * @param jobNextId id of the job executed right afterwards
  * @param jobPreviousId id of the job executed right before
  * @param managers others jobs which depend on this one
  */
case class JobTableLine(
  jobId: Int,
  jobExecutionId: Option[Int],
  jobType: Option[String],
  jobName: Option[String],
  status: Option[Int],
  scheduled: Option[Boolean],
  cron: Option[String],
  date: Option[DateTime],
  login: Option[String],
  jobNextId: Option[Long],
  jobPreviousId: Option[Long],
  managers: Option[String]
) extends SieauFilteredTableLine {
  /**
   * Only None values are dropped, so the key shifts with missing fields. For example, jobId 5 and
   * jobName "x" with the rest None gives "5   x". Status, dates and links never change it.
   */
  override def hash(): String = Seq(Some(jobId), jobExecutionId, jobType, jobName, login).flatten.mkString("   ")
  /**
   * Keeps None entries, so each position matches a constructor field in declaration order.
   */
  override def toLight(): Seq[Option[Any]] = Seq(Some(jobId), jobExecutionId, jobType, jobName, status, scheduled, cron, date, login, jobNextId, jobPreviousId, managers)
}

object JobTableLine {

  // columns are read by position
  implicit val parser: RowParser[JobTableLine] = {
      // Positions start at 1, so the query must select these twelve columns in this order. Only
      // the first may not be null.
      get[Int](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[Int]](5) ~
      get[Option[Boolean]](6) ~
      get[Option[String]](7) ~
      get[Option[DateTime]](8) ~
      get[Option[String]](9) ~
      get[Option[Long]](10) ~
      get[Option[Long]](11) ~
      get[Option[String]](12) map {
      case jobId ~ jobExecutionId ~ jobType ~ jobName ~ status ~ scheduled ~ cron ~ date ~ login ~ jobNextId ~ jobPreviousId ~ managers =>
        JobTableLine(jobId, jobExecutionId, jobType, jobName, status, scheduled, cron, date, login, jobNextId, jobPreviousId, managers)
    }
  }

  implicit val format: Format[JobTableLine] = Jsonx.formatCaseClass[JobTableLine]
}
