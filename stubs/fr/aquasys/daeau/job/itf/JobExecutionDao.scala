// Stand-in for the maker's job library (not available): the stores of executions, journals and files.
package fr.aquasys.daeau.job.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.anorms.{AnormJobExecutionDao, AnormJobFileDao, AnormJobLogsDao}
import fr.aquasys.daeau.job.model.{JobExecution, JobFile, JobLog}

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  def insert(jobExecution: JobExecution): Option[Long]
  def getById(id: Long): Option[JobExecution]
  /** The newest first. */
  def getByJobId(jobId: Long, limit: Option[Int] = None): Seq[JobExecution]
  def getJobsById(jobIds: Seq[Long], limit: Option[Int] = None, excludeEmpty: Option[Boolean] = None): Seq[JobExecution]
  def getNbExecutions(jobId: Long): Long
  /** Sets and returns the status of the ended execution: 0 when its journal holds an error, else 1. */
  def updateStationComplete(jobExecution: JobExecution): Int
  def abortExecution(jobExecution: JobExecution): Int
}

@ImplementedBy(classOf[AnormJobLogsDao])
trait JobLogsDao {
  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog]
  def deleteByJobExecutionId(jobExecutionId: Long): Int
}

@ImplementedBy(classOf[AnormJobFileDao])
trait JobFileDao {
  def getFiles(jobId: Long, limit: Option[Int]): Seq[JobFile]
  /** The last file of each name. */
  def getFilesWithoutHistory(jobId: Long, limit: Option[Int]): Seq[JobFile]
  def getNbFiles(jobId: Long): Long
  def putFileToProcess(jobId: Long, jobExecutionId: Long, fileName: String): Int
}
