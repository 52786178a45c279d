/*
 * Play JSON readers that pull request fields into plain tuples. jobId, user, jobType and
 * jobExecutionId are required wherever they are read, and the read fails when they are absent. The
 * paging and history flags of the full-job reader come back as None when missing.
 */
package domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

object JobReadInput {
  val defaultReads: Reads[(Long, String)] = ((JsPath \ "jobId").read[Long] and (JsPath \ "user").read[String]).tupled

  val userRead: Reads[String] = (JsPath \ "user").read[String]

  val jobTypeRead: Reads[(String, String)] = ((JsPath \ "jobType").read[String] and
    (JsPath \ "user").read[String]).tupled

  val jobFullRead: Reads[(Long, String, Option[Int], Option[Boolean], Option[Int], Option[Boolean])] =
    ((JsPath \ "jobId").read[Long] and (JsPath \ "user").read[String] and (JsPath \ "limit").readNullable[Int] and
      (JsPath \ "excludeEmpty").readNullable[Boolean] and (JsPath \ "fileLimit").readNullable[Int] and
      (JsPath \ "showHistory").readNullable[Boolean]).tupled

  val executionRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
