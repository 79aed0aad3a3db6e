package net.so1.microservice.example

import java.nio.file.{Files, Paths}

import akka.actor.ActorSystem
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.typesafe.config.{Config, ConfigFactory}
import net.so1.microservice.checks.Checkable
import net.so1.microservice.checks.Checkable.{CheckResult, Failure, Success}
import net.so1.microservice.configs.ServerConfig
import net.so1.microservice.routing.BasePath
import net.so1.microservice.services.{AsyncHealthCheckService, HealthCheckService, Microservice}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContextExecutor}
import scala.util.Try

/**
 * Checks that a directory exists.
 */
class DirectoryExistsCheck(directory: String) extends Checkable {
  override def check(): CheckResult =
    if (Files.isDirectory(Paths.get(directory))) Success(directory) else Failure(directory, "directory does not exist")
}

/**
 * The example service: the built-in version and health routes, with a check on the system temporary
 * directory and on the data directory, and GET /api/v1/about.
 */
object ExampleService extends Microservice {
  implicit val actorSystem: ActorSystem = ActorSystem("example")
  implicit val materializer: ActorMaterializer = ActorMaterializer()
  implicit val dispacher: ExecutionContextExecutor = actorSystem.dispatcher

  def basePath: BasePath = BasePath("api", "v1")

  val settings: Config = ConfigFactory.load()
  val config: ServerConfig = ServerConfig.fromConfig(settings)

  override val healthCheckService: HealthCheckService = new AsyncHealthCheckService(Set(
    new DirectoryExistsCheck(System.getProperty("java.io.tmpdir")),
    new DirectoryExistsCheck(settings.getString("example.data-dir"))))

  def serviceRoute: Option[Route] = Some(path(basePath.path / "about")(get(complete(config.about.getOrElse[String]("")))))

  // A failed check or a taken port ends the process with a non-zero status.
  Try(Await.result(start(config), 1.minute)).failed.foreach { _ =>
    Await.ready(actorSystem.terminate(), 1.minute)
    sys.exit(1)
  }
}
