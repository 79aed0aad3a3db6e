/*
 * Provides the spray-json format that lets routes marshal the single-field VersionResponse as JSON
 * through SprayJsonSupport.
 */
package net.so1.microservice.protocol

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import net.so1.microservice.services.VersionService.VersionResponse
import spray.json.DefaultJsonProtocol

trait VersionServiceJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {
  implicit val versionResponseFormat = jsonFormat1(VersionResponse)
}
