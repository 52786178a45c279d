package domain

import play.api.libs.json.{Json, Reads}

/**
  * Parameters of a saved job that the service itself reads
  * @param emails addresses to which the errors of an execution are sent
  */
case class JobParameter(emails: Option[Seq[String]])

object JobParameter {
  val reads: Reads[JobParameter] = Json.reads[JobParameter]
}
