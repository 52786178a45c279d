// Stand-in for the maker's utility library (not available): SQL and JSON helpers, the filtered table of the
// client, the job journal and the calls to the back office.
package fr.aquasys.utils

import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.ws.WSClient
import play.api.libs.ws.DefaultBodyWritables._

import scala.concurrent.{ExecutionContext, Future}

object StringUtil {
  def inList(values: Seq[Int]): String = values.mkString(",")

  /** A light row as a JSON array: None is null, dates are milliseconds. */
  def stringify(values: Seq[Option[Any]]): String = Json.stringify(JsArray(values.map {
    case Some(v: String) => JsString(v)
    case Some(v: Int) => JsNumber(v)
    case Some(v: Long) => JsNumber(v)
    case Some(v: Boolean) => JsBoolean(v)
    case Some(v: DateTime) => JsNumber(v.getMillis)
    case _ => JsNull
  }))
}

object DateUtil {
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss.SSS") + "'"
}

object DateTimeFormatUtil {
  implicit val dateTimeFormat: Format[DateTime] =
    Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
}

trait SieauFilteredTableLine {
  def hash(): String
  def toLight(): Seq[Option[Any]]
}

object SieauFilteredTableLine {
  /** The lines whose hash holds the search value, cut to the preview size unless forced, with their count. */
  def generateJson(lines: Seq[SieauFilteredTableLine], searchValue: Option[String], forceLoad: Option[Boolean],
                   previewSize: Option[Int]): String = {
    val found = searchValue.fold(lines)(value => lines.filter(_.hash().contains(value)))
    val shown = if (forceLoad.contains(true)) found else previewSize.fold(found)(found.take)
    s"""{"count":${found.size},"data":[${shown.map(line => StringUtil.stringify(line.toLight())).mkString(",")}]}"""
  }
}

class JobLogUtil @Inject()(implicit database: Database) {
  def log(jobExecutionId: Long, status: String, value: String, station: String): Unit = database.withConnection { implicit c =>
    SQL"""insert into jobs_journal(job_execution_id, date, status, value, station)
          values ($jobExecutionId, now(), $status, $value, $station)""".executeUpdate()
  }
}

object WSUtil {
  /** Posts a JSON body; the setting BACKOFFICE_URL replaces the scheme and host of the url. */
  def postAqua6BO[T](url: String, body: String)(implicit ws: WSClient, reads: Reads[T]): Future[T] =
    ws.url(url.replaceFirst("^https?://[^/]+", sys.env.getOrElse("BACKOFFICE_URL", "http://localhost:9000")))
      .addHttpHeaders("Content-Type" -> "application/json").post(body)
      .map(_.json.as[T])(ExecutionContext.global)
}
