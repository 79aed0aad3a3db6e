/*
 * End-to-end tests that start HealthyService once per class on a free local port and query it over
 * HTTP. They cover the health, version and own routes, the 400 answer when a check fails, the 500
 * answer for failure responses, and manifest descriptors being released. A further test shows that
 * a failing startup check leaves its port unbound.
 */
package net.so1.microservice.services

import java.io.File
import java.lang.management.ManagementFactory
import java.net.{ConnectException, HttpURLConnection, ServerSocket, Socket, URL, URLClassLoader}
import java.nio.file.{Files, Paths}

import com.sun.management.UnixOperatingSystemMXBean
import net.so1.microservice.exceptions.UnhealthyServiceException
import org.junit.Assert._
import org.junit.{After, AfterClass, BeforeClass, Test}
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

class MicroserviceTest {
  import MicroserviceTest._

  /**
   * HealthyService is one shared server for all tests, so every switch a test flips must be
   * restored here.
   */
  @After def reset(): Unit = {
    HealthyService.disk.failure = None
    HealthyService.healthFails = false
    HealthyService.versionFails = false
  }

  @Test def servesHealthVersionAndItsOwnRoute(): Unit = {
    val (status, body) = get("/api/v1/health")
    assertEquals(200, status)
    assertEquals(
      """{"checks":[{"isOk":true,"name":"db"},{"isOk":true,"name":"disk"}],"status":"healthy"}""".parseJson,
      sortChecks(body))

    val (versionStatus, versionBody) = get("/api/v1/version")
    assertEquals(200, versionStatus)
    // The version is read from a manifest, so only its header key is asserted.
    assertTrue(versionBody.parseJson.asJsObject.fields("version").toString.contains("Manifest-Version"))

    assertEquals((200, "hello"), get("/api/v1/hello"))
    // Extra segments after health must not match the health route.
    assertEquals(404, get("/api/v1/health/more")._1)
  }

  @Test def healthTurnsUnhealthyWhenACheckFailsLater(): Unit = {
    HealthyService.disk.failure = Some("full")
    val (status, body) = get("/api/v1/health")
    // An unhealthy answer is a 400; 500 is kept for the failure responses tested below.
    assertEquals(400, status)
    assertEquals(
      """{"checks":[{"isOk":true,"name":"db"},{"isOk":false,"name":"disk","reason":"full"}],"status":"unhealthy"}""".parseJson,
      sortChecks(body))
  }

  @Test def failureResponsesGive500(): Unit = {
    HealthyService.healthFails = true
    HealthyService.versionFails = true
    assertEquals(500, get("/api/v1/health")._1)
    assertEquals(500, get("/api/v1/version")._1)
  }

  @Test def versionClosesTheManifest(): Unit = {
    // A class loader whose first manifest is a plain file, which holds a descriptor while it is open.
    val manifestDir = Files.createTempDirectory("manifest")
    Files.write(Files.createDirectory(manifestDir.resolve("META-INF")).resolve("MANIFEST.MF"), "Manifest-Version: 1.0\n".getBytes)
    val classPath = manifestDir +: System.getProperty("java.class.path").split(File.pathSeparator).toSeq.map(Paths.get(_))
    // A null parent keeps the application loader out, so ManifestBasedVersionService loads again
    // here and finds the manifest in manifestDir first.
    val loader = new URLClassLoader(classPath.map(_.toUri.toURL).toArray, null)
    // Reflection is needed because this is a different class from the test's own
    // ManifestBasedVersionService.
    val service = loader.loadClass(classOf[ManifestBasedVersionService].getName).newInstance()
    val version = service.getClass.getMethod("version")
    assertEquals("VersionResponse(Manifest-Version: 1.0)", version.invoke(service).toString)
    val descriptors = ManagementFactory.getOperatingSystemMXBean.asInstanceOf[UnixOperatingSystemMXBean]
    val before = descriptors.getOpenFileDescriptorCount
    (1 to 100).foreach(_ => version.invoke(service))
    // If each call left the manifest open, 100 calls would add about 100 descriptors; the margin
    // of 50 allows for unrelated ones.
    assertTrue(descriptors.getOpenFileDescriptorCount < before + 50)
    loader.close()
  }

  @Test def failingCheckRefusesTheStart(): Unit = {
    // A fresh port, so the check is not confused by the healthy service's own port.
    val refusedPort = freePort()
    RefusedService.main(Array(refusedPort.toString))
    try {
      Await.ready(RefusedService.binding, 10.seconds)
      // The binding must fail with the unhealthy exception rather than a bind error.
      assertTrue(RefusedService.binding.value.get.failed.get.isInstanceOf[UnhealthyServiceException])
      try {
        new Socket("127.0.0.1", refusedPort).close()
        fail("something listens on the refused service's port")
      } catch {
        case _: ConnectException =>
      }
    } finally RefusedService.actorSystem.terminate()
  }
}

object MicroserviceTest {
  /**
   * Lazy, so the port is picked once on first use and shared by startService and get.
   */
  private lazy val port = freePort()

  @BeforeClass def startService(): Unit = {
    HealthyService.main(Array(port.toString))
    Await.result(HealthyService.binding, 10.seconds)
  }

  @AfterClass def stopService(): Unit = Await.ready(HealthyService.actorSystem.terminate(), 10.seconds)

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    // Closed at once so the service under test can bind the port it reports.
    try socket.getLocalPort finally socket.close()
  }

  def get(path: String): (Int, String) = {
    val connection = new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    val status = connection.getResponseCode
    // HttpURLConnection gives a 4xx or 5xx body only through getErrorStream, which can be null,
    // hence the Option below.
    val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
    (status, Option(stream).fold("")(Source.fromInputStream(_).mkString))
  }

  /** The checks come as a JSON array in the order of a Set; sort them by name to compare. */
  def sortChecks(body: String): JsValue = {
    val json = body.parseJson.asJsObject
    // Names are compared as their JSON text with quotes, which sorts the same as the bare names.
    val checks = json.fields("checks").asInstanceOf[JsArray].elements.sortBy(_.asJsObject.fields("name").toString)
    JsObject(json.fields + ("checks" -> JsArray(checks)))
  }
}
