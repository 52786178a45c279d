// Stand-in for the maker's RabbitMQ library (not available): routing keys of the mail service and the SSE gateway.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}

object SSERouting {
  val JOB_COMPLETED = "sse.job.completed"
}
