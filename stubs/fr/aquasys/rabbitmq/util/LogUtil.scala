// Stand-in for the maker's RabbitMQ library (not available): logging, events to the SSE gateway, error answers,
// dates and job types.
package fr.aquasys.rabbitmq.util

import fr.aquasys.rabbitmq.api.Producer
import org.joda.time.DateTime
import play.api.libs.json.Json

class LogUtil {
  def debug(message: String): Unit = println("[debug] " + message)

  def error(message: String): Unit = fr.aquasys.rabbitmq.api.LogUtil.error(message)

  def printError(error: Throwable): Unit = error.printStackTrace()
}

class SSEUtil extends Producer {
  def send(routing: String, message: String, login: String): Unit =
    sendTopic(routing, Json.obj("login" -> login, "message" -> message).toString)
}

object ErrorUtil {
  def jsonError(message: String, code: Int): String = Json.obj("error" -> code, "message" -> message).toString
}

object DateUtil {
  def format(pattern: String, date: DateTime): String = date.toString(pattern)
}

object JobType {
  val TAP_WATER = "tapWater"
  val MF_OBS = "mfObs"
  val WS_ADES_QUALITO = "adesQualito"
  val WS_ADES_PIEZO = "adesPiezo"
  val ERA5 = "era5"
}
