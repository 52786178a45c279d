// Stand-in for the maker's user library (not available): the users and their rights in PostgreSQL.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** isAdmin and metadata are "1" for yes. */
case class User(login: String, isAdmin: Option[String], metadata: Option[String], contributorCode: Option[Int])

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def get(login: String): Option[User]
}

class AnormUserDao @Inject()(implicit database: Database) extends UserDao {
  override def get(login: String): Option[User] = database.withConnection { implicit c =>
    SQL"select * from utilisateurs where login = $login"
      .as(Macro.parser[User]("login", "admin", "metadata", "code_contributeur").singleOpt)
  }
}
