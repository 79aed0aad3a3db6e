/*
 * Base for an HTTP server application. Subclasses supply the actor system, materializer, execution
 * context and an optional extra route. `start` runs a health check first and binds only when it
 * reports Healthy; otherwise it returns a failed future. The bound handler serves the built-in
 * microservice route combined with the service route.
 */
package net.so1.microservice.services

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.typesafe.scalalogging.LazyLogging
import net.so1.microservice.configs.ServerConfig
import net.so1.microservice.exceptions.UnhealthyServiceException
import net.so1.microservice.routing.MicroserviceRouting
import net.so1.microservice.services.HealthCheckService._

import scala.concurrent.{ ExecutionContextExecutor, Future }

abstract class Microservice extends App
    with LazyLogging
    with MicroserviceRouting {

  implicit def actorSystem: ActorSystem
  implicit def materializer: ActorMaterializer
  /**
   * The implicit execution context used by the map and recoverWith calls in bind.
   */
  implicit def dispacher: ExecutionContextExecutor

  def serviceRoute: Option[Route]

  override val versionService: VersionService = new ManifestBasedVersionService

  override val healthCheckService: HealthCheckService = new DummyHealthCheckService

  /**
   * The health check runs synchronously before binding. An Unhealthy result gives a failed
   * UnhealthyServiceException future without opening the port.
   */
  final protected def start(config: ServerConfig): Future[ServerBinding] = {
    logger.info(s"Going to start http server on: ${config.interface}:${config.port}...")
    val healthStatus = checkHealthBeforeStart()

    healthStatus match {
      case Healthy ⇒ bind(config.interface, config.port)
      case Unhealthy ⇒ Future.failed(new UnhealthyServiceException("Server cannot be started!"))
    }
  }

  private def prepareRouting(): Route = {
    // With no service route, only microserviceRoute is served. Otherwise `~` tries
    // microserviceRoute first and falls through to the service route when it rejects a request.
    serviceRoute.fold(microserviceRoute) {
      route ⇒ microserviceRoute ~ route
    }
  }

  private def bind(interface: String, port: Int): Future[ServerBinding] = {
    logger.info(s"Trying to bind to $interface:$port")
    Http().bindAndHandle(prepareRouting(), interface, port) map { sb ⇒
      logger.info(s"Server has been started on: $interface:$port")
      sb
    } recoverWith {
      case ex: Throwable ⇒
        logger.error(s"Couldn't start the server", ex)
        Future.failed(ex)
    }
  }

  private def checkHealthBeforeStart(): HealthStatus = {
    logger.info("Checking health status before start...")

    healthCheckService.checkHealth() match {
      case HealthStatusResponse(Healthy, _) ⇒
        logger.info("All health checks are ok!")
        Healthy
      case hsr @ HealthStatusResponse(Unhealthy, _) ⇒
        logger.error(s"Some health checks failed: ${hsr.checks.filter(_.isFailure)}!")
        Unhealthy
      // An error while checking also counts as Unhealthy, so start refuses to bind.
      case FailureResponse ⇒
        logger.error("Error while checking health status before start!")
        Unhealthy
    }
  }
}
