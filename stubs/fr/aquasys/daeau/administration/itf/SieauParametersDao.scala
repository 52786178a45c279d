// Stand-in for the maker's administration library (not available): the application's parameters in PostgreSQL.
package fr.aquasys.daeau.administration.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class SieauParameter(parameter: String, value: Option[String])

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getAll(): Seq[SieauParameter]
  def getValue(parameter: String): Option[String]
}

class AnormSieauParametersDao @Inject()(implicit database: Database) extends SieauParametersDao {
  override def getAll(): Seq[SieauParameter] = database.withConnection { implicit c =>
    SQL"select * from parametres".as(Macro.parser[SieauParameter]("parametre", "valeur").*)
  }

  override def getValue(parameter: String): Option[String] = getAll().find(_.parameter == parameter).flatMap(_.value)
}
