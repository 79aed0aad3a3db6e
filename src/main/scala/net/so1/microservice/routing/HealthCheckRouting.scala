/*
 * Answers GET requests on the base path followed by /health, turning the health check service's
 * result into an HTTP status with the JSON-marshalled status as the body. The mixing class
 * supplies the service, base path and implicits, and the JSON protocol trait supplies the
 * marshallers.
 */
package net.so1.microservice.routing

import akka.actor.ActorSystem
import akka.http.scaladsl.marshalling.ToResponseMarshallable
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import net.so1.microservice.protocol.HealthCheckServiceJsonProtocol
import net.so1.microservice.services.HealthCheckService
import net.so1.microservice.services.HealthCheckService.{FailureResponse, HealthStatusResponse, Unhealthy, Healthy}

import scala.concurrent.ExecutionContextExecutor

/**
 * Route for health check service
 */
trait HealthCheckRouting extends HealthCheckServiceJsonProtocol {

  implicit def actorSystem: ActorSystem

  implicit def materializer: ActorMaterializer

  implicit def dispacher: ExecutionContextExecutor

  def healthCheckService: HealthCheckService

  def basePath: BasePath

  val healthCheckRoute =
    path(basePath.path / "health") {
      get {
        complete {
          // Runs on every request, because complete takes its argument by name.
          healthCheckService.checkHealth() match {
            case h @ HealthStatusResponse(Healthy, _)   => ToResponseMarshallable(StatusCodes.OK -> h)
            // An unhealthy result still sends its status body, but with 400 instead of 200, while
            // a failure sends 500 without it.
            case h @ HealthStatusResponse(Unhealthy, _) => ToResponseMarshallable(StatusCodes.BadRequest -> h)
            case FailureResponse                        => ToResponseMarshallable(StatusCodes.InternalServerError)
          }
        }
      }
    }
}
