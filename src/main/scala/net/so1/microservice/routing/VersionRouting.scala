/*
 * Answers GET requests on the base path followed by /version with 200 and the JSON-marshalled
 * version. It answers 500 when the version service reports failure. The mixing class supplies the
 * service, base path and implicits, and the JSON protocol trait supplies the marshaller.
 */
package net.so1.microservice.routing

import akka.actor.ActorSystem
import akka.http.scaladsl.marshalling.ToResponseMarshallable
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import net.so1.microservice.protocol.VersionServiceJsonProtocol
import net.so1.microservice.services.VersionService
import net.so1.microservice.services.VersionService.{FailureResponse, VersionResponse}

import scala.concurrent.ExecutionContextExecutor

/**
 * Route for the version service
 */
trait VersionRouting extends VersionServiceJsonProtocol {

  implicit def actorSystem: ActorSystem

  implicit def materializer: ActorMaterializer

  implicit def dispacher: ExecutionContextExecutor

  def versionService: VersionService

  def basePath: BasePath

  val versionRoute =
    path(basePath.path / "version") {
      get {
        complete {
          // Runs on every request, because complete takes its argument by name.
          versionService.version() match {
            case v: VersionResponse => ToResponseMarshallable(StatusCodes.OK -> v)
            case FailureResponse    => ToResponseMarshallable(StatusCodes.InternalServerError)
          }
        }
      }
    }
}
