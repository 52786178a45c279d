/*
 * Wires the job service together: a Guice injector built from the application configuration
 * supplies the controller and the DAOs, every saved job that has a cron is handed to the Quartz
 * scheduler, and then each controller handler is subscribed on the broker. start returns the
 * injector so that the tests reuse the same instances.
 */
import controllers.JobController
import fr.aquasys.daeau.job.anorms.AnormJobDao
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.rabbitmq.api.Consumer
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.inject.Injector
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.JsValue
import util.ScheduledJobs

/** Builds the controller, schedules the saved jobs and answers on the routing keys job.<handler> */
object Main {
  def start(): Injector = {
    val injector = new GuiceApplicationBuilder().build().injector
    val controller = injector.instanceOf[JobController]
    // Runs before any subscription, and stores the execution DAO and logger that triggers need
    // before the first job is registered.
    ScheduledJobs.start(injector.instanceOf[AnormJobDao].getAll, injector.instanceOf[JobExecutionDao],
      injector.instanceOf[LogUtil])
    // All handlers share this signature, and each name becomes its routing key: "getAll" answers
    // on "job.getAll". A new handler needs only one more pair here.
    Seq[(String, (JsValue, Map[String, Any], String, String) => Any)](
      "create" -> controller.create, "update" -> controller.update, "delete" -> controller.delete,
      "get" -> controller.get, "export" -> controller.export, "getAll" -> controller.getAll,
      "getFullJobs" -> controller.getFullJobs, "getJobsByType" -> controller.getJobsByType,
      "getFullJob" -> controller.getFullJob, "execute" -> controller.execute,
      "executeManually" -> controller.executeManually, "complete" -> controller.complete,
      "abortExecution" -> controller.abortExecution, "getJobTable" -> controller.getJobTable,
      "getJobsWithStation" -> controller.getJobsWithStation, "addStationToJob" -> controller.addStationToJob,
      "removeStationFromJob" -> controller.removeStationFromJob, "getJobChain" -> controller.getJobChain,
      "updateChain" -> controller.updateChain, "clearChain" -> controller.clearChain,
      "putFileToProcess" -> controller.putFileToProcess, "getJobByJobExecutionId" -> controller.getJobByJobExecutionId,
      "getAllQualityJob" -> controller.getAllQualityJob, "getJobForArchiving" -> controller.getJobForArchiving
    ).foreach { case (name, handler) => Consumer.subscribe("job." + name, handler) }
    injector
  }

  def main(args: Array[String]): Unit = {
    start()
    println("Job service ready")
  }
}
