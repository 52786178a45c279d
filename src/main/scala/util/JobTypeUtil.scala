package util

object JobTypeUtil {
  /** The routing key of the workers that run a type of job */
  def getRoutingKey(jobType: String): String = "import." + jobType
}
