/*
 * Supplies write-only spray-json formats for health responses. Each CheckResult is flattened into
 * a SerializableCheckResult before writing, and HealthStatus becomes a plain string. Mixing the
 * trait in gives SprayJsonSupport marshalling for HealthStatusResponse, while reading any of these
 * types back raises a serialization error.
 */
package net.so1.microservice.protocol

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import net.so1.microservice.checks.Checkable._
import net.so1.microservice.services.HealthCheckService.{Healthy, HealthStatus, HealthStatusResponse, Unhealthy}
import net.so1.microservice.protocol.HealthCheckServiceJsonProtocol.SerializableCheckResult
import spray.json._

trait HealthCheckServiceJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {

  implicit val serializableCheckResultFormat: RootJsonFormat[SerializableCheckResult] =
    jsonFormat3(SerializableCheckResult.apply)

  implicit object CheckResultFormat extends RootJsonFormat[CheckResult] {
    override def write(obj: CheckResult): JsValue = {
      SerializableCheckResult(obj).toJson
    }

    override def read(json: JsValue): CheckResult = {
      serializationError(s"Not supposed to be used!")
    }
  }

  implicit object HealthStatusFormat extends RootJsonFormat[HealthStatus] {
    override def write(obj: HealthStatus): JsValue = obj match {
      case Healthy =>
        JsString("healthy")
      case Unhealthy =>
        JsString("unhealthy")
    }

    override def read(json: JsValue): HealthStatus = {
      serializationError(s"Not supposed to be used!")
    }
  }

  implicit val healthStatusResponseFormat: RootJsonFormat[HealthStatusResponse] =
    jsonFormat2(HealthStatusResponse)

}

object HealthCheckServiceJsonProtocol {

  /**
   * Flat JSON shape for a check result. For example, Failure("db", "timeout") is written as
   * {"isOk":false,"name":"db","reason":"timeout"}, and Success("db") is written as
   * {"isOk":true,"name":"db"}, because DefaultJsonProtocol omits a None field.
   */
  case class SerializableCheckResult(isOk: Boolean, name: String, reason: Option[String])

  object SerializableCheckResult {

    /**
     * Dispatches on the sealed subtype to the typed overloads below, and the two cases cover every
     * CheckResult.
     */
    def apply(result: CheckResult): SerializableCheckResult = result match {
      case s: Success => SerializableCheckResult(s)
      case f: Failure => SerializableCheckResult(f)
    }

    def apply(success: Success): SerializableCheckResult = SerializableCheckResult(isOk = true, success.name, None)

    def apply(failure: Failure): SerializableCheckResult = SerializableCheckResult(isOk = false, failure.name, Some(failure.reason))
  }

}
