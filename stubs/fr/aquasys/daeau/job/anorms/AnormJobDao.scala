// Stand-in for the maker's job library (not available): the jobs, executions, journals and files in PostgreSQL.
package fr.aquasys.daeau.job.anorms

import anorm.SqlParser.scalar
import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobFileDao, JobLogsDao}
import fr.aquasys.daeau.job.model._
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import play.api.db.Database

import scala.annotation.tailrec

class AnormJobDao @Inject()(implicit database: Database) {
  private val parser = Macro.parser[Job]("id", "nom", "description", "planification", "parametres", "job_type", "login",
    "jobnextid", "codegestionnaires", "login")

  private def jobs(sql: SimpleSql[Row]): Seq[Job] = database.withConnection(implicit c => sql.as(parser.*))

  def insert(job: Job): Option[Long] = database.withConnection { implicit c =>
    SQL"""insert into jobs(nom, description, planification, parametres, job_type, login, datemaj, jobnextid, codegestionnaires)
          values (${job.name}, ${job.description}, ${job.cron}, ${job.parameters}, ${job.jobType}, ${job.user}, now(),
          ${job.jobNextId}, ${job.managers})""".executeInsert(scalar[Long].singleOpt)
  }

  def update(job: Job): Int = database.withConnection { implicit c =>
    SQL"""update jobs set nom = ${job.name}, description = ${job.description}, planification = ${job.cron},
          parametres = ${job.parameters}, job_type = ${job.jobType}, login = ${job.user}, datemaj = now(),
          jobnextid = ${job.jobNextId}, codegestionnaires = ${job.managers} where id = ${job.id}""".executeUpdate()
  }

  /** Deletes the job and unlinks the job that ran before it in a chain. */
  def delete(id: Long, user: String): Int = database.withConnection { implicit c =>
    SQL"update jobs set jobnextid = null, login = $user, datemaj = now() where jobnextid = $id".executeUpdate()
    SQL"delete from jobs where id = $id".executeUpdate()
  }

  def find(id: Long): Option[Job] = jobs(SQL"select * from jobs where id = $id").headOption

  def findId(id: Long): Option[Job] = find(id)

  def find(login: String): Seq[Job] = jobs(SQL"select * from jobs where login = $login order by id")

  def find(id: Long, login: String): Option[Job] =
    jobs(SQL"select * from jobs where id = $id and login = $login").headOption

  def getAll: Seq[Job] = jobs(SQL"select * from jobs order by id")

  def findByType(jobType: String, login: String): Seq[Job] =
    jobs(SQL"select * from jobs where job_type = $jobType and login = $login order by id")

  def getAllByType(jobType: String): Seq[Job] = jobs(SQL"select * from jobs where job_type = $jobType order by id")

  def getJobsWithStation(code: String, dataType: Option[String]): Seq[Job] =
    jobs(SQL"select * from jobs where parametres like ${"%" + code + "%"} order by id")

  /** The job and those that follow it through jobnextid. */
  def getChain(jobId: Long): Seq[Job] = {
    @tailrec def follow(chain: Seq[Job], next: Option[Long]): Seq[Job] =
      next.filterNot(id => chain.exists(_.id == id)).flatMap(find) match {
        case Some(job) => follow(chain :+ job, job.jobNextId)
        case None => chain
      }
    follow(Nil, Some(jobId))
  }

  /** Links the job to the first of the chain, each job of the chain to the next. */
  def updateChain(jobId: Long, chain: Seq[Long]): Int = database.withConnection { implicit c =>
    (jobId +: chain).zip(chain).map { case (id, next) =>
      SQL"update jobs set jobnextid = $next, datemaj = now() where id = $id".executeUpdate()
    }.sum
  }

  def clearChain(jobId: Long): Int = database.withConnection { implicit c =>
    getChain(jobId).map(job => SQL"update jobs set jobnextid = null, datemaj = now() where id = ${job.id}".executeUpdate()).sum
  }

  def updateJobUser(jobId: Long, user: String): Int = database.withConnection { implicit c =>
    SQL"update jobs set login = $user, datemaj = now() where id = $jobId".executeUpdate()
  }

  def getJobByJobExecutionId(jobExecutionId: Long): Option[Job] =
    jobs(SQL"select j.* from jobs j join jobs_execution je on je.job_id = j.id where je.id = $jobExecutionId").headOption

  def getAllQualityJob: Seq[Job] = jobs(SQL"select * from jobs where job_type ilike ${"%quali%"} order by id")

  def getJobForArchiving: Seq[Job] = jobs(SQL"select * from jobs where job_type ilike ${"%archiv%"} order by id")
}

class AnormJobExecutionDao @Inject()(jobLogUtil: JobLogUtil)(implicit database: Database) extends JobExecutionDao {
  private val parser = Macro.parser[JobExecution]("id", "execution_timestamp", "job_id", "codestatut")

  override def insert(jobExecution: JobExecution): Option[Long] = database.withConnection { implicit c =>
    SQL"""insert into jobs_execution(job_id, execution_timestamp, codestatut)
          values (${jobExecution.jobId}, ${jobExecution.date}, ${jobExecution.statusCode})""".executeInsert(scalar[Long].singleOpt)
  }

  override def getById(id: Long): Option[JobExecution] = database.withConnection { implicit c =>
    SQL"select * from jobs_execution where id = $id".as(parser.singleOpt)
  }

  override def getByJobId(jobId: Long, limit: Option[Int]): Seq[JobExecution] = getJobsById(Seq(jobId), limit)

  override def getJobsById(jobIds: Seq[Long], limit: Option[Int], excludeEmpty: Option[Boolean]): Seq[JobExecution] =
    if (jobIds.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"""select * from jobs_execution je where job_id in ($jobIds) and (${!excludeEmpty.contains(true)}
            or exists (select 1 from jobs_journal jj where jj.job_execution_id = je.id)) order by id desc limit $limit"""
        .as(parser.*)
    }

  override def getNbExecutions(jobId: Long): Long = database.withConnection { implicit c =>
    SQL"select count(*) from jobs_execution where job_id = $jobId".as(scalar[Long].single)
  }

  override def updateStationComplete(jobExecution: JobExecution): Int = database.withConnection { implicit c =>
    SQL"""update jobs_execution set codestatut = case when exists (select 1 from jobs_journal
          where job_execution_id = ${jobExecution.id} and status = ${JobState.ERROR}) then 0 else 1 end
          where id = ${jobExecution.id} returning codestatut""".as(scalar[Int].single)
  }

  /** Ends a running execution with an error in its journal. */
  override def abortExecution(jobExecution: JobExecution): Int = {
    val updated = database.withConnection { implicit c =>
      SQL"update jobs_execution set codestatut = 0 where id = ${jobExecution.id} and codestatut is null".executeUpdate()
    }
    if (updated > 0) jobLogUtil.log(jobExecution.id, JobState.ERROR, "Execution aborted", "")
    updated
  }
}

class AnormJobLogsDao @Inject()(implicit database: Database) extends JobLogsDao {
  override def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog] = database.withConnection { implicit c =>
    SQL"select * from jobs_journal where job_execution_id = $jobExecutionId order by date"
      .as(Macro.parser[JobLog]("job_execution_id", "date", "status", "value", "station").*)
  }

  override def deleteByJobExecutionId(jobExecutionId: Long): Int = database.withConnection { implicit c =>
    SQL"delete from jobs_journal where job_execution_id = $jobExecutionId".executeUpdate()
  }
}

class AnormJobFileDao @Inject()(implicit database: Database) extends JobFileDao {
  private val parser = Macro.parser[JobFile]("jobexecutionid", "nomfichier", "statut")

  override def getFiles(jobId: Long, limit: Option[Int]): Seq[JobFile] = database.withConnection { implicit c =>
    SQL"""select f.* from jobs_execution_files f join jobs_execution je on je.id = f.jobexecutionid
          where je.job_id = $jobId order by f.jobexecutionid desc limit $limit""".as(parser.*)
  }

  override def getFilesWithoutHistory(jobId: Long, limit: Option[Int]): Seq[JobFile] =
    getFiles(jobId, None).distinctBy(_.fileName).take(limit.getOrElse(Int.MaxValue))

  override def getNbFiles(jobId: Long): Long = database.withConnection { implicit c =>
    SQL"""select count(*) from jobs_execution_files f join jobs_execution je on je.id = f.jobexecutionid
          where je.job_id = $jobId""".as(scalar[Long].single)
  }

  override def putFileToProcess(jobId: Long, jobExecutionId: Long, fileName: String): Int = database.withConnection { implicit c =>
    SQL"""update jobs_execution_files set statut = 'toProcess' where jobexecutionid = $jobExecutionId
          and nomfichier = $fileName and jobexecutionid in (select id from jobs_execution where job_id = $jobId)""".executeUpdate()
  }
}
