/*
 * Builds and runs a single SQL query that lists jobs for a table view. getJobTable turns the
 * optional fields of JobTableInput into SQL fragments and named parameters, then embeds them in a
 * union. The first branch gives one row per execution. The second gives one synthetic row
 * (execution id 0, status 8, date from datemaj) for each job that has never run. Shared filters
 * are applied outside the union on alias a, while station and file filters act only inside the
 * executed branch.
 */
package jobTable

import anorm._
import fr.aquasys.utils.{StringUtil, DateUtil}
import javax.inject.Inject
import play.api.db.Database

class AnormJobTableDao @Inject() (implicit database: Database) extends JobTableDao {

  /**
   * Each fragment begins with " and" so it can be appended after the outer "WHERE 1=1"; an absent
   * field contributes nothing.
   */
  override def getJobTable(input: JobTableInput): Seq[JobTableLine] = database.withConnection { implicit c =>
    // Text values are bound as query parameters
    val criterias = Seq(
      input.scheduled.map(s => s" and a.scheduled = $s"),
      input.jobType.map(_ => " and a.jobType = {jobType}"),
      input.startDate.map(s => " and a.date >= " + DateUtil.getPostgreDate(s)),
      input.endDate.map(s => " and a.date <= " + DateUtil.getPostgreDate(s)),
      input.status.map(s => s match {
        // A status list that is present but empty adds no clause, so no "in ()" is ever produced.
        case s if s.nonEmpty => " and a.status in (" + StringUtil.inList(s) + ")"
        case _ => ""
      })
    ).flatten.mkString("")

    // These filters reference jj and jf, which are joined only in the executed branch, so they
    // cannot go in the outer WHERE.
    val otherCriterias = Seq (
      input.station.map(_ => " AND jj.station like {station}"),
      input.file.map(_ => " AND jf.nomfichier like {file}")
    ).flatten.mkString("")
    // A job never executed has no journal nor file to match
    val neverExecutedCriterias = if (otherCriterias.nonEmpty) " and false" else ""

    // A parameter is added only when its placeholder was emitted. Station and file are wrapped in
    // % for a substring like match, e.g. station "12" binds "%12%".
    val params = Seq(
      input.jobType.map(s => NamedParameter("jobType", s)),
      input.station.map(s => NamedParameter("station", s"%$s%")),
      input.file.map(s => NamedParameter("file", s"%$s%"))
    ).flatten

    // Joins are added only for filters that are set. A job with several journal or file rows
    // yields repeated identical rows, which UNION collapses because no jj/jf column is selected.
    val otherJoins = Seq (
      input.station.map(_ => " left join jobs_journal jj on je.id = jj.job_execution_id"),
      input.file.map(_ => " left join jobs_execution_files jf on je.id = jf.jobexecutionid")
    ).flatten.mkString("")

    // When displayMode contains "job", only the latest execution of each job is kept, as the pair
    // (job id, max execution id), plus (id, 0) to match the synthetic row of never-run jobs.
    val jobMode = input.displayMode match {
      case option if option.contains("job") => """ and (a.jobid, a.jobexecutionid) in (
                      select job_id, max(id) jobexecutionid from jobs_execution group by job_id
                      union select id, 0 from jobs where id not in (select distinct job_id from jobs_execution)
                      )""".stripMargin
      case _ => ""
    }

      // "j.id is not null" drops executions whose job row is missing from the left join. Rows are
      // mapped with JobTableLine.parser.
      SQL(s"""
             select * from (
                  select j.id                                                           jobId,
                         je.id                                                          jobexecutionid,
                         j.job_type                                                     jobType,
                         j.nom                                                          jobName,
                         je.codestatut                                                  status,
                         case when j.planification is not null then true else false END scheduled,
                         j.planification                                                cron,
                         je.execution_timestamp                                         date,
                         j.login,
                         j.jobnextid,
                         jprevious.previous,
                         j.codegestionnaires
                  from jobs_execution je
                           left join jobs j on j.id = je.job_id
                           left join (select id previous, jobnextid idp from jobs) jprevious on jprevious.idp = j.id
                           $otherJoins
                  WHERE j.id is not null $otherCriterias
                  UNION
                  SELECT j.id                                                           jobId,
                         0                                                           jobexecutionid,
                         j.job_type,
                         j.nom                                                          jobName,
                         8                                                              status,
                         case when j.planification is not null then true else false END scheduled,
                         j.planification                                                cron,
                         j.datemaj                                                      date,
                         j.login,
                         j.jobnextid,
                         jprevious.previous,
                         j.codegestionnaires
                  from jobs j
                    left join (select id previous, jobnextid idp from jobs) jprevious on jprevious.idp = j.id
                  where j.id is not null
                    and j.id not in (select distinct job_id from jobs_execution) $neverExecutedCriterias
              ) a WHERE 1=1 $criterias $jobMode
             """).on(params: _*).as(JobTableLine.parser.*)
  }

}
