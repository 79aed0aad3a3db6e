package net.so1.microservice.services

import com.typesafe.scalalogging.LazyLogging
import scala.util.{Failure, Success, Try}

trait VersionService {
  def version(): VersionService.VersionServiceResponse
}

object VersionService {
  sealed trait VersionServiceResponse
  case class VersionResponse(version: String) extends VersionServiceResponse
  case object FailureResponse extends VersionServiceResponse
}

/**
  * Dummy implementation of [[VersionService]], which returns a fixed string.
  */
final class DummyVersionService(versionString: String) extends VersionService {
  import VersionService._

  override def version(): VersionServiceResponse = VersionResponse(versionString)
}

/**
  * Implementation of [[VersionService]], which returns the content of the Manifest file.
  */
final class ManifestBasedVersionService extends VersionService with LazyLogging {
  import VersionService._
  import scala.io.Source

  /**
    * Return the manifest as version string.
    */
  override def version(): VersionServiceResponse = {
    val resource  = getClass.getClassLoader.getResource("META-INF/MANIFEST.MF")
    // The resource is opened, read and closed inside Try, so a missing manifest (null resource)
    // ends as FailureResponse. The class loader returns the first manifest it finds.
    Try {
      val source = Source.fromInputStream(resource.openStream())
      try source.getLines().toList finally source.close()
    } match {
      // The lines are rejoined with "\n", so the original line endings and any trailing newline
      // are lost.
      case Success(value) => VersionResponse(value.mkString("\n"))
      case Failure(f) =>
        logger.error("Exception thrown while reading Manifest file", f)
        FailureResponse
    }
  }
}
