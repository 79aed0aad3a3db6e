package net.so1.microservice.services

import akka.actor.ActorSystem
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.typesafe.config.ConfigFactory
import net.so1.microservice.checks.Checkable
import net.so1.microservice.checks.Checkable.{CheckResult, Failure, Success}
import net.so1.microservice.configs.ServerConfig
import net.so1.microservice.routing.BasePath

import scala.concurrent.ExecutionContextExecutor

/**
 * A check that fails with the given reason while `failure` holds one.
 */
class SwitchCheck(name: String, @volatile var failure: Option[String] = None) extends Checkable {
  /**
   * None gives Success(name) and Some(reason) gives Failure(name, reason); the field is read on
   * each call, so a flip takes effect at once.
   */
  override def check(): CheckResult = failure.fold[CheckResult](Success(name))(Failure(name, _))
}

/**
 * A service of the tests, started by its main with the port as its only argument.
 */
abstract class TestMicroservice(name: String) extends Microservice {
  implicit val actorSystem: ActorSystem = ActorSystem(name)
  implicit val materializer: ActorMaterializer = ActorMaterializer()
  implicit val dispacher: ExecutionContextExecutor = actorSystem.dispatcher

  def basePath: BasePath = BasePath("api", "v1")

  /**
   * A def, so args(0), the port passed to main, is read each time the config is built.
   */
  def config: ServerConfig =
    ServerConfig.fromConfig(ConfigFactory.parseString(s"microservice { interface = 127.0.0.1, port = ${args(0)} }"))
}

object HealthyService extends TestMicroservice("healthy") {
  val disk = new SwitchCheck("disk")
  @volatile var healthFails = false
  @volatile var versionFails = false

  override val healthCheckService: HealthCheckService = new HealthCheckService {
    private val checks = new SyncHealthCheckService(Set(new SwitchCheck("db"), disk))

    // The flag is read on every request, so a test can switch to the failure response without
    // restarting the server.
    override def checkHealth() = if (healthFails) HealthCheckService.FailureResponse else checks.checkHealth()
  }

  override val versionService: VersionService = new VersionService {
    private val manifest = new ManifestBasedVersionService

    override def version() = if (versionFails) VersionService.FailureResponse else manifest.version()
  }

  def serviceRoute: Option[Route] = Some(path(basePath.path / "hello")(get(complete("hello"))))

  /**
   * The future returned by start; tests await it to learn that the server is up.
   */
  val binding = start(config)
}

object RefusedService extends TestMicroservice("refused") {
  override val healthCheckService: HealthCheckService =
    new SyncHealthCheckService(Set(new SwitchCheck("db"), new SwitchCheck("disk", Some("full"))))

  def serviceRoute: Option[Route] = None

  val binding = start(config)
}
