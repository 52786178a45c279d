/*
 * Holds one job-table query: optional filters and display settings plus a required user, read from
 * and written to JSON through the companion's Format.
 */
package jobTable

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class JobTableInput(
    forceLoad: Option[Boolean],
    previewSize: Option[Int],
    searchValue: Option[String],
    status: Option[Seq[Int]],
    scheduled: Option[Boolean],
    jobType: Option[String],
    startDate: Option[DateTime],
    endDate: Option[DateTime],
    station: Option[String],
    file: Option[String],
    displayMode: Option[String],
    manager: Option[Int],
    user: String
)

object JobTableInput {
  /**
   * Jsonx derives this Format, so absent keys read as None for the Option fields, while a missing
   * user makes reading fail.
   */
  implicit val format: Format[JobTableInput] = Jsonx.formatCaseClass[JobTableInput]
}
