// Stand-in for the maker's RabbitMQ library (not available): publishes and consumes on the real broker through
// amqp-client. Settings: RABBITMQ_HOST, RABBITMQ_PORT, RABBITMQ_USER, RABBITMQ_PASSWORD, RABBITMQ_EXCHANGE.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

import com.rabbitmq.client.{AMQP, Connection, ConnectionFactory, Delivery}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.libs.json.{JsValue, Json, Reads}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object Rabbit {
  val exchange: String = sys.env.getOrElse("RABBITMQ_EXCHANGE", "jobs")

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
    factory.setPort(sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt)
    factory.setUsername(sys.env.getOrElse("RABBITMQ_USER", "guest"))
    factory.setPassword(sys.env.getOrElse("RABBITMQ_PASSWORD", "guest"))
    // handlers wait for RPC answers: deliveries must not queue behind them
    factory.setSharedExecutor(Executors.newCachedThreadPool())
    val connection = factory.newConnection()
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, "topic", true)
    channel.close()
    connection
  }

  def publish(exchange: String, routingKey: String, properties: AMQP.BasicProperties, message: String): Unit = {
    val channel = connection.createChannel()
    try channel.basicPublish(exchange, routingKey, properties, message.getBytes(UTF_8)) finally channel.close()
  }
}

trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Rabbit.publish(Rabbit.exchange, routingKey, null, message)

  /** Publishes with a reply queue of its own and completes with the parsed answer. */
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] = {
    val answer = Promise[T]()
    val channel = Rabbit.connection.createChannel()
    val replyTo = channel.queueDeclare().getQueue
    channel.basicConsume(replyTo, true, (_: String, delivery: Delivery) =>
      if (delivery.getProperties.getCorrelationId == replyTo)
        answer.tryComplete(Try(Json.parse(delivery.getBody).as[T])), (_: String) => ())
    channel.basicPublish(Rabbit.exchange, routingKey,
      new AMQP.BasicProperties.Builder().replyTo(replyTo).correlationId(replyTo).build(), message.getBytes(UTF_8))
    answer.future.andThen { case _ => channel.close() }(ExecutionContext.global)
  }
}

object Consumer {
  /** Runs the handler for each message on the routing key; a String it returns goes to the caller's reply-to. */
  def subscribe(routingKey: String, handler: (JsValue, Map[String, Any], String, String) => Any): Unit = {
    val channel = Rabbit.connection.createChannel()
    channel.queueDeclare(routingKey, true, false, false, null)
    channel.queueBind(routingKey, Rabbit.exchange, routingKey)
    channel.basicConsume(routingKey, true, (_: String, delivery: Delivery) => {
      val properties = delivery.getProperties
      val headers: Map[String, Any] =
        Option(properties.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> String.valueOf(v) }).getOrElse(Map())
      val answer = Try(handler(Json.parse(delivery.getBody), headers, headers.getOrElse("module", "").toString,
        headers.getOrElse("user", "").toString)) match {
        case Success(result) => result
        case Failure(e) =>
          LogUtil.error(routingKey + " : " + e)
          ErrorUtil.jsonError(String.valueOf(e.getMessage), 500)
      }
      (answer, Option(properties.getReplyTo)) match {
        case (json: String, Some(replyTo)) =>
          Rabbit.publish("", replyTo, new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), json)
        case _ =>
      }
    }, (_: String) => ())
  }
}

object LogUtil {
  def error(message: String): Unit = System.err.println("[error] " + message)
}
