/*
 * Integration tests that start the whole service once and seed users and application parameters
 * into the database. They drive each JobController handler directly with JSON and check the
 * answers, the rows written and the broker messages sent. Broker traffic is observed by binding
 * temporary queues to the routing keys the service publishes on, and fake workers answer on the
 * rpc keys. Job types and station codes get a time suffix, so rows left by earlier runs or other
 * tests do not match. Two tests go through the broker or a local HTTP server instead of direct
 * calls.
 */
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import anorm._
import com.rabbitmq.client.{AMQP, Delivery}
import com.sun.net.httpserver.HttpServer
import controllers.JobController
import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobFileDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{JobExecution, JobLog, JobState}
import fr.aquasys.rabbitmq.api.{Producer, Rabbit}
import fr.aquasys.utils.JobLogUtil
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.db.Database
import play.api.libs.json.Json.JsValueWrapper
import play.api.libs.json._

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object JobControllerTest {
  /**
   * Built once per test run. It starts the service and seeds four users with different rights:
   * admin, metadata, metadata with contributor code 7, and none. It also seeds the application
   * parameters that the mail tests read. Users are inserted only if absent, while parameters are
   * upserted, so their values are reset on every run.
   */
  lazy val injector = {
    val injector = Main.start()
    injector.instanceOf[Database].withConnection { implicit c =>
      Seq[(String, Option[String], Option[String], Option[Int])](("admin", Some("1"), None, None),
        ("meta", None, Some("1"), None), ("contrib", None, Some("1"), Some(7)), ("plain", None, None, None)).foreach {
        case (login, admin, metadata, contributor) =>
          SQL"insert into utilisateurs values ($login, $admin, $metadata, $contributor) on conflict do nothing".execute()
      }
      Seq("supportMailAddress" -> "help@support.example", "smsId" -> "42", "smsToken" -> "t0k",
        "userSendEthicMail" -> "ops@support.example").foreach { case (parameter, value) =>
        SQL"insert into parametres values ($parameter, $value) on conflict (parametre) do update set valeur = $value".execute()
      }
    }
    injector
  }
  lazy val controller: JobController = injector.instanceOf[JobController]
  lazy val executionDao: JobExecutionDao = injector.instanceOf[JobExecutionDao]
  lazy val jobLogUtil: JobLogUtil = injector.instanceOf[JobLogUtil]
}

class JobControllerTest {
  import JobControllerTest._

  /**
   * Appends nanoTime, so a job type or station code matches only the jobs of this test and not
   * rows left in the database by earlier runs.
   */
  private def unique(name: String) = name + System.nanoTime()

  /**
   * Calls a handler the way the broker would, with an empty header map and the two fixed trailing
   * arguments, and parses its string answer as JSON.
   */
  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: JsValue): JsValue =
    Json.parse(handler(message, Map(), "test", "admin"))

  private def createJob(jobType: String, parameters: JsObject = Json.obj(), user: String = "admin",
                        cron: Option[String] = None, managers: Option[String] = None, name: String = "job"): Long =
    (call(controller.create, Json.obj("name" -> name, "user" -> user, "jobType" -> jobType, "parameters" -> parameters,
      "cron" -> cron, "managers" -> managers)) \ "id").as[Long]

  private def get(jobId: Long, user: String = "admin") = call(controller.get, Json.obj("jobId" -> jobId, "user" -> user))

  /**
   * Inserts an execution straight through the DAO, where None means still running, and writes the
   * given (state, value, station) journal lines. No message goes to any worker.
   */
  private def execution(jobId: Long, status: Option[Int], logs: (String, String, String)*): Long = {
    val id = executionDao.insert(JobExecution(0, DateTime.now(), jobId, status)).get
    logs.foreach { case (state, value, station) => jobLogUtil.log(id, state, value, station) }
    id
  }

  private def addFile(jobExecutionId: Long, name: String): Unit = injector.instanceOf[Database].withConnection {
    implicit c => SQL"insert into jobs_execution_files values ($jobExecutionId, $name, 'processed')".execute()
  }

  /**
   * Binds a new server-named, exclusive, auto-deleted queue to the service exchange and collects
   * each message body as JSON. It must be called before the action that publishes, since messages
   * sent earlier are not routed to this queue.
   */
  private def listen(routingKey: String): LinkedBlockingQueue[JsValue] = {
    val messages = new LinkedBlockingQueue[JsValue]()
    val channel = Rabbit.connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Rabbit.exchange, routingKey)
    channel.basicConsume(queue, true, (_: String, d: Delivery) => messages.put(Json.parse(d.getBody)), (_: String) => ())
    messages
  }

  /**
   * Waits up to 20 seconds; fail throws, so an empty poll never returns a value.
   */
  private def next(messages: LinkedBlockingQueue[JsValue]): JsValue =
    Option(messages.poll(20, TimeUnit.SECONDS)).getOrElse(fail("no message"))

  /**
   * Collects every id field at any depth, so nested objects that carry an id are counted too.
   */
  private def ids(jobs: JsValue): Seq[Long] = (jobs \\ "id").map(_.as[Long]).toSeq

  /**
   * The stored parameters are a JSON string holding the given parameters plus the job type and its
   * routing key, import.hydro here.
   */
  @Test def create(): Unit = {
    val id = createJob("hydro", Json.obj("parameters" -> Seq("S1")), user = "plain")
    val job = get(id)
    assertEquals("plain", (job \ "login").as[String])
    assertEquals(Json.obj("jobType" -> "hydro", "routingKey" -> "import.hydro", "parameters" -> Seq("S1")),
      Json.parse((job \ "parameters").as[String]))
  }

  @Test def update(): Unit = {
    val id = createJob("hydro")
    assertEquals(Json.obj("status" -> 200), call(controller.update, Json.obj("id" -> id, "name" -> "renamed",
      "user" -> "meta", "jobType" -> "synop", "parameters" -> Json.obj())))
    val job = get(id)
    assertEquals(("renamed", "meta", "synop"), ((job \ "name").as[String], (job \ "login").as[String], (job \ "jobType").as[String]))
  }

  @Test def delete(): Unit = {
    val id = createJob("hydro")
    call(controller.delete, Json.obj("jobId" -> id, "user" -> "admin"))
    assertEquals(Json.obj("error" -> 404), get(id))
  }

  /**
   * A user with the metadata right reads a job created by admin, while a user with no right gets
   * 404 rather than a forbidden error.
   */
  @Test def getChecksRights(): Unit = {
    val id = createJob("hydro")
    assertEquals(id, (get(id, "meta") \ "id").as[Long])
    assertEquals(404, (get(id, "plain") \ "error").as[Int])
  }

  /**
   * With no execution, export answers 204. After one execution, the sheet holds one row per
   * station from index 4 on, with the station code in cell 0 and the error text in cell 1. For S1,
   * cell 2 holds an x for the created station and cell 3 the sample volume. Rows are matched by
   * code because their order is not asserted.
   */
  @Test def export(): Unit = {
    val id = createJob("hydro")
    assertEquals(Json.obj("error" -> 204), call(controller.export, Json.obj("jobId" -> id, "user" -> "admin")))
    execution(id, Some(0), (JobLog.VOLUME_SAMPLES, "12", "S1"), (JobLog.CREATION_STATION, "", "S1"), (JobLog.ERROR, "bad", "S2"))
    val content = (call(controller.export, Json.obj("jobId" -> id, "user" -> "admin")) \ "file" \ "content").as[Array[Byte]]
    val sheet = new HSSFWorkbook(new ByteArrayInputStream(content)).getSheetAt(0)
    val rows = (4 to 5).map(sheet.getRow).map(row => row.getCell(0).getStringCellValue -> row).toMap
    assertEquals(Seq("x", "12"), Seq(2, 3).map(rows("S1").getCell(_).getStringCellValue))
    assertEquals("bad", rows("S2").getCell(1).getStringCellValue)
  }

  /**
   * Admin sees jobs of other users, while a plain user sees only its own. In light mode each job
   * is an array whose first element is its id.
   */
  @Test def getAll(): Unit = {
    val id = createJob("hydro", user = "plain")
    assertTrue(ids(call(controller.getAll, Json.obj("user" -> "admin"))).contains(id))
    val own = call(controller.getAll, Json.obj("user" -> "plain"))
    assertEquals(Seq("plain"), (own \\ "login").map(_.as[String]).distinct)
    val light = call(controller.getAll, Json.obj("user" -> "admin", "lightMode" -> true)).as[Seq[JsArray]]
    assertTrue(light.exists(_.value.head == JsNumber(id)))
  }

  /**
   * An execution with no status yet is listed next to the user's jobs.
   */
  @Test def getFullJobs(): Unit = {
    val jobId = createJob("hydro", user = "plain")
    val executionId = execution(jobId, None)
    val full = call(controller.getFullJobs, Json.obj("user" -> "plain"))
    assertTrue(ids((full \ "jobs").get).contains(jobId))
    assertTrue(ids((full \ "executions").get).contains(executionId))
  }

  /**
   * The fresh type holds exactly one job. A user without rights gets an empty list rather than an
   * error.
   */
  @Test def getJobsByType(): Unit = {
    val jobType = unique("type")
    val id = createJob(jobType)
    assertEquals(Seq(id), ids(call(controller.getJobsByType, Json.obj("jobType" -> jobType, "user" -> "admin"))))
    assertEquals(Nil, ids(call(controller.getJobsByType, Json.obj("jobType" -> jobType, "user" -> "plain"))))
  }

  /**
   * Three executions are created: the first two each record a.csv, and the second also has a
   * journal line. With history shown and empty executions kept, all 3 executions and both a.csv
   * rows are returned and counted. Without history and with empty executions excluded, only the
   * execution with a journal line and a single a.csv row remain.
   */
  @Test def getFullJob(): Unit = {
    val id = createJob("hydro")
    addFile(execution(id, Some(1)), "a.csv")
    addFile(execution(id, Some(1), (JobState.INFO, "read", "")), "a.csv")
    execution(id, Some(1))
    def full(showHistory: Option[Boolean], excludeEmpty: Boolean) = call(controller.getFullJob, Json.obj("jobId" -> id,
      "user" -> "admin", "showHistory" -> showHistory, "excludeEmpty" -> excludeEmpty))
    val all = full(showHistory = Some(true), excludeEmpty = false)
    assertEquals((id, 3, 3, 2, 2), ((all \ "job" \ "id").as[Long], (all \ "executions").as[JsArray].value.size,
      (all \ "nbExecutions").as[Int], (all \ "files").as[JsArray].value.size, (all \ "nbFiles").as[Int]))
    val last = full(showHistory = None, excludeEmpty = true)
    assertEquals((1, 1), ((last \ "executions").as[JsArray].value.size, (last \ "files").as[JsArray].value.size))
  }

  /**
   * The worker queue is bound before the job exists, so the first message is not lost. The message
   * carries the new execution id, chained false and the job's own parameters. A second start while
   * that execution still has no status is refused with 429.
   */
  @Test def execute(): Unit = {
    val jobType = unique("type")
    val worker = listen("import." + jobType)
    val id = createJob(jobType, Json.obj("parameters" -> Seq("S1")))
    val executionId = (call(controller.execute, Json.obj("jobId" -> id, "user" -> "meta")) \ "execution").as[Long]
    val message = next(worker)
    assertEquals((executionId, false, Seq("S1")), ((message \ "jobExecutionId").as[Long], (message \ "chained").as[Boolean],
      (message \ "parameters").as[Seq[String]]))
    assertEquals(Json.obj("error" -> 429), call(controller.execute, Json.obj("jobId" -> id, "user" -> "meta")))
  }

  /**
   * A fake worker bound to the rpc key writes a journal line for the execution it receives. It
   * then replies on the reply queue with the same correlation id. The answer carries the worker's
   * measures and journal lines, and that execution's journal is expected to be empty afterwards.
   */
  @Test def executeManually(): Unit = {
    val jobType = unique("type")
    val channel = Rabbit.connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Rabbit.exchange, "import." + jobType + ".rpc")
    channel.basicConsume(queue, true, (_: String, d: Delivery) => {
      jobLogUtil.log((Json.parse(d.getBody) \ "jobExecutionId").as[Long], JobState.INFO, "read", "S1")
      channel.basicPublish("", d.getProperties.getReplyTo, new AMQP.BasicProperties.Builder()
        .correlationId(d.getProperties.getCorrelationId).build(), """[{"code":"S1","value":2.5}]""".getBytes)
    }, (_: String) => ())
    val answer = call(controller.executeManually, Json.obj("jobType" -> jobType, "parameters" -> Seq("S1")))
    assertEquals((Seq("S1"), Seq("read")), ((answer \ "measures" \\ "code").map(_.as[String]),
      (answer \ "logs" \\ "value").map(_.as[String])))
    assertEquals(Nil, injector.instanceOf[JobLogsDao].getByJobExecutionId((answer \ "jobExecutionId").as[Long]))
  }

  /**
   * Listeners are bound first. An execution without error lines completes with status 1, announces
   * the owner's login on the sse key and starts the next job of the chain with chained true. An
   * execution with an ERROR line gets status 0 and mails the job's emails parameter. The mail text
   * holds "[S9] : boom" and the seeded support address, with no raw JSON.
   */
  @Test def complete(): Unit = {
    val nextType = unique("type")
    val (sse, nextWorker, mails) = (listen("sse.job.completed"), listen("import." + nextType), listen("mail.send"))
    val first = createJob("hydro", user = "meta")
    call(controller.updateChain, Json.obj("jobId" -> first, "chain" -> Seq(createJob(nextType))))
    val done = execution(first, None, (JobState.INFO, "read", "S1"))
    controller.complete(Json.obj("jobExecutionId" -> done), Map(), "test", "admin")
    assertEquals(Some(1), executionDao.getById(done).get.statusCode)
    assertEquals("meta", (next(sse) \ "login").as[String])
    assertTrue((next(nextWorker) \ "chained").as[Boolean])

    val failing = createJob("hydro", Json.obj("emails" -> Seq("ops@site.example")))
    val failed = execution(failing, None, (JobState.ERROR, "boom", "S9"))
    controller.complete(Json.obj("jobExecutionId" -> failed), Map(), "test", "admin")
    assertEquals(Some(0), executionDao.getById(failed).get.statusCode)
    val mail = next(mails)
    val body = (mail \ "message").as[String]
    assertEquals("ops@site.example", (mail \ "to").as[String])
    assertTrue(body.contains("[S9] : boom") && body.contains("help@support.example") && !body.contains("{"), body)
  }

  /**
   * The handler takes the execution itself as JSON. Aborting a running one updates one row, sets
   * status 0 and adds an "Execution aborted" journal line.
   */
  @Test def abortExecution(): Unit = {
    val jobId = createJob("hydro")
    val id = execution(jobId, None)
    val running = Json.toJson(executionDao.getById(id).get)
    assertEquals(Json.obj("update" -> 1), call(controller.abortExecution, running))
    assertEquals(Some(0), executionDao.getById(id).get.statusCode)
    assertTrue(injector.instanceOf[JobLogsDao].getByJobExecutionId(id).exists(_.value.contains("Execution aborted")))
  }

  /**
   * Returns the first cell of each data row, which is the job id.
   */
  private def table(input: (String, JsValueWrapper)*): Seq[Long] =
    (call(controller.getJobTable, Json.obj(input: _*)) \ "data").as[Seq[JsArray]].map(_.value.head.as[Long])

  /**
   * first has two executions, one with station S1 and file f1.csv; never has none; failed has one
   * with status 0. Without filters each execution is a row, and a job without executions still
   * gives one row, so the sorted ids read first, first, never, failed. Status 8 with scheduled
   * false keeps only never, and a start date tomorrow keeps none. displayMode job gives one row
   * per job. previewSize 1 cuts data to one row while count stays 4.
   */
  @Test def getJobTableFilters(): Unit = {
    val jobType = unique("type")
    val first = createJob(jobType, managers = Some("7"), name = "first")
    val never = createJob(jobType, name = "never")
    val failed = createJob(jobType, managers = Some("9"), name = "failed")
    addFile(execution(first, Some(1), (JobState.INFO, "read", "S1")), "f1.csv")
    execution(first, Some(1))
    execution(failed, Some(0))
    def find(filters: (String, JsValueWrapper)*) = table(Seq[(String, JsValueWrapper)]("user" -> "admin",
      "jobType" -> jobType) ++ filters: _*).sorted
    assertEquals(Seq(first, first, never, failed), find())
    assertEquals(Seq(failed), find("status" -> Seq(0)))
    assertEquals(Seq(never), find("status" -> Seq(8), "scheduled" -> false))
    assertEquals(Nil, find("startDate" -> DateTime.now().plusDays(1).getMillis))
    assertEquals(Seq(first, never, failed), find("endDate" -> DateTime.now().plusDays(1).getMillis, "displayMode" -> "job"))
    Seq(find("station" -> "S1"), find("file" -> "f1")).foreach(found => assertEquals(Seq(first), found))
    assertEquals(Seq(failed), find("manager" -> 9))
    assertEquals(Seq(failed), find("searchValue" -> "failed"))
    val preview = call(controller.getJobTable, Json.obj("user" -> "admin", "jobType" -> jobType, "previewSize" -> 1))
    assertEquals((4, 1), ((preview \ "count").as[Int], (preview \ "data").as[JsArray].value.size))
  }

  /**
   * The metadata user sees all three jobs. The contributor with code 7 sees the job it manages and
   * the one with no managers, but not the one managed by 9. The plain user sees none.
   */
  @Test def getJobTableRights(): Unit = {
    val jobType = unique("type")
    val (mine, free, other) = (createJob(jobType, managers = Some("7")), createJob(jobType), createJob(jobType, managers = Some("9")))
    def find(user: String) = table("user" -> user, "jobType" -> jobType).sorted
    assertEquals(Seq(mine, free, other), find("meta"))
    assertEquals(Seq(mine, free), find("contrib"))
    assertEquals(Nil, find("plain"))
  }

  /**
   * The unique code keeps matches from other jobs out. Looking up code/1 is expected to find the
   * job whose parameters list the bare code.
   */
  @Test def getJobsWithStation(): Unit = {
    val code = unique("S")
    val id = createJob("hydro", Json.obj("parameters" -> Seq(code)))
    assertEquals(Seq(id), ids(call(controller.getJobsWithStation, Json.obj("code" -> (code + "/1")))))
  }

  /**
   * A hydro job keeps its codes in the parameters list, so adding B and then removing A leaves
   * [B]. The mfObs job keeps cities in a JSON string inside filters. Adding C2 puts it in front,
   * giving [C2, C1], and removing C1 leaves [C2].
   */
  @Test def addAndRemoveStation(): Unit = {
    val listed = createJob("hydro", Json.obj("parameters" -> Seq("A")))
    val filtered = createJob("mfObs", Json.obj("filters" -> Seq(Json.obj("cityCodes" -> Seq("C1")).toString)))
    def station(handler: (JsValue, Map[String, Any], String, String) => String, id: Long, code: String) =
      call(handler, Json.obj("jobId" -> id, "code" -> code, "dataType" -> "cities"))
    def parameters(id: Long) = Json.parse((get(id) \ "parameters").as[String])
    def cityCodes = (Json.parse((parameters(filtered) \ "filters" \ 0).as[String]) \ "cityCodes").as[Seq[String]]
    assertEquals(Json.obj("update" -> 1), station(controller.addStationToJob, listed, "B"))
    assertEquals(Json.obj("delete" -> 1), station(controller.removeStationFromJob, listed, "A"))
    assertEquals(Seq("B"), (parameters(listed) \ "parameters").as[Seq[String]])
    station(controller.addStationToJob, filtered, "C2")
    assertEquals(Seq("C2", "C1"), cityCodes)
    station(controller.removeStationFromJob, filtered, "C1")
    assertEquals(Seq("C2"), cityCodes)
  }

  /**
   * Linking a to b and b to c updates two rows. Clearing reports the three jobs of the chain as a
   * string, after which a stands alone.
   */
  @Test def chain(): Unit = {
    val Seq(a, b, c) = Seq.fill(3)(createJob("hydro"))
    assertEquals(Json.obj("update" -> 2), call(controller.updateChain, Json.obj("jobId" -> a, "chain" -> Seq(b, c))))
    assertEquals(Seq(a, b, c), ids(call(controller.getJobChain, Json.obj("jobId" -> a, "user" -> "admin"))))
    assertEquals(Json.obj("update" -> "3"), call(controller.clearChain, Json.obj("jobId" -> a, "user" -> "admin")))
    assertEquals(Seq(a), ids(call(controller.getJobChain, Json.obj("jobId" -> a, "user" -> "admin"))))
  }

  /**
   * The file starts as processed, and the handler sets it to toProcess.
   */
  @Test def putFileToProcess(): Unit = {
    val jobId = createJob("hydro")
    val executionId = execution(jobId, Some(1))
    addFile(executionId, "a.csv")
    assertEquals(Json.obj("update" -> 1), call(controller.putFileToProcess,
      Json.obj("jobId" -> jobId, "executionId" -> executionId, "fileName" -> "a.csv")))
    assertEquals(Some("toProcess"), injector.instanceOf[JobFileDao].getFiles(jobId, None).head.status)
  }

  @Test def getJobByJobExecutionId(): Unit = {
    val id = createJob("hydro")
    val job = call(controller.getJobByJobExecutionId, Json.obj("jobExecutionId" -> execution(id, None), "user" -> "admin"))
    assertEquals(id, (job \ "id").as[Long])
  }

  /**
   * Each list holds the job of its own type and not the other.
   */
  @Test def qualityAndArchivingJobs(): Unit = {
    val (quality, archiving) = (createJob("surfaceQualitometer"), createJob("archiving"))
    val qualityJobs = ids(call(controller.getAllQualityJob, Json.obj()))
    val archivingJobs = ids(call(controller.getJobForArchiving, Json.obj()))
    assertTrue(qualityJobs.contains(quality) && !qualityJobs.contains(archiving))
    assertTrue(archivingJobs.contains(archiving) && !archivingJobs.contains(quality))
  }

  /**
   * A local HTTP server takes the place of the mail endpoint and records the posted JSON; the
   * declared length 2 matches the "{}" body. The request must carry the contacts and the HTML with
   * double quotes turned into single ones. It must also carry the seeded smsToken as key and smsId
   * as numAccount.
   */
  @Test def sendMailSendEhic(): Unit = {
    val requests = new LinkedBlockingQueue[JsValue]()
    val server = HttpServer.create(new InetSocketAddress("localhost", 18099), 0)
    server.createContext("/services/mail/createOperationAndLauchSendEthic", exchange => {
      requests.put(Json.parse(exchange.getRequestBody.readAllBytes()))
      exchange.sendResponseHeaders(200, 2)
      exchange.getResponseBody.write("{}".getBytes)
      exchange.close()
    })
    server.start()
    try {
      controller.sendMailSendEhic(Seq("a@site.example"), "Subject", "<b>\"hi\"</b>")
      val body = next(requests)
      assertEquals((Seq("a@site.example"), "<b>'hi'</b>", "t0k", "42"), ((body \ "infosOperation" \ "listContacts").as[Seq[String]],
        (body \ "infosOperation" \ "html").as[String], (body \ "key").as[String], (body \ "numAccount").as[String]))
    } finally server.stop(0)
  }

  /**
   * The cron fires every second, so two messages arrive within the wait. Deleting the job must
   * unschedule it. After a one-second pause for a firing already under way, the queue is cleared,
   * and no message may arrive in the next 3 seconds.
   */
  @Test def cronSchedule(): Unit = {
    val jobType = unique("type")
    val worker = listen("import." + jobType)
    val id = createJob(jobType, cron = Some("0/1 * * * * ?"))
    try assertTrue(Seq(next(worker), next(worker)).forall(m => (m \ "jobExecutionId").as[Long] > 0))
    finally call(controller.delete, Json.obj("jobId" -> id, "user" -> "admin"))
    Thread.sleep(1000)
    worker.clear()
    assertNull(worker.poll(3, TimeUnit.SECONDS))
  }

  /**
   * Goes through the broker with RPC calls on the job.* keys that Main.start subscribed. An
   * unknown user on getJobTable comes back as 500 here.
   */
  @Test def throughTheBroker(): Unit = {
    val producer = new Producer {}
    def send(routingKey: String, message: JsValue) = Await.result(producer.sendRPC[JsValue](routingKey, message.toString), 30.seconds)
    val id = (send("job.create", Json.obj("name" -> "brokered", "user" -> "admin", "jobType" -> "hydro")) \ "id").as[Long]
    assertTrue(ids(send("job.getAll", Json.obj("user" -> "admin"))).contains(id))
    assertEquals(500, (send("job.getJobTable", Json.obj("user" -> "nobody")) \ "error").as[Int])
  }

  /**
   * A create without a name, a table query without a user, an unknown user and ids that do not
   * exist each give an error code in the answer rather than an exception.
   */
  @Test def errors(): Unit = {
    assertEquals(Json.obj("error" -> 400), call(controller.create, Json.obj("user" -> "admin")))
    assertEquals(400, (call(controller.getJobTable, Json.obj()) \ "error").as[Int])
    assertEquals(404, (call(controller.getAll, Json.obj("user" -> "nobody")) \ "error").as[Int])
    assertEquals(Json.obj("error" -> 404), get(-1))
    assertEquals(Json.obj("error" -> 404), call(controller.execute, Json.obj("jobId" -> -1, "user" -> "admin")))
    assertEquals(404, (call(controller.addStationToJob, Json.obj("jobId" -> -1, "code" -> "S")) \ "error").as[Int])
  }
}
