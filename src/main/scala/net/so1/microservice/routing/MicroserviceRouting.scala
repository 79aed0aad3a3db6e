/*
 * Joins the version and health routes, trying the version route first.
 */
package net.so1.microservice.routing

import akka.http.scaladsl.server.RouteConcatenation._

trait MicroserviceRouting extends HealthCheckRouting with VersionRouting {
  val microserviceRoute = versionRoute ~ healthCheckRoute
}
