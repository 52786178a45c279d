/*
 * Contract for fetching job table rows, bound by default to the Anorm DAO.
 */
package jobTable

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormJobTableDao])
trait JobTableDao {
  def getJobTable(input: JobTableInput): Seq[JobTableLine]
}
