package domain

import play.api.libs.json.{JsValue, Json, Reads}

/**
  * Job sent by the client to create or update it
  * @param id id of the job, read by update only
  * @param parameters parameters of the job, merged with its type and routing key
  * @param managers codes of the managers of the job, separated by ';'
  */
case class JobInput(
  id: Option[Long],
  name: String,
  description: Option[String],
  cron: Option[String],
  parameters: Option[JsValue],
  jobType: Option[String],
  user: String,
  managers: Option[String]
)

object JobInput {
  val readJob: Reads[JobInput] = Json.reads[JobInput]
}
