/*
 * Tests that ServerConfig.fromConfig reads interface, port and about from the microservice block.
 * A missing about reads as None, while a missing port raises ConfigException.Missing only when
 * port is accessed, not when the config is built.
 */
package net.so1.microservice.configs

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Assert._
import org.junit.Test

class ServerConfigTest {

  @Test def readsTheSettingsUnderMicroservice(): Unit = {
    val config = ServerConfig.fromConfig(ConfigFactory.parseString(
      """microservice { interface = "0.0.0.0", port = 9000, about = "renders awesome images" }"""))
    assertEquals("0.0.0.0", config.interface)
    assertEquals(9000, config.port)
    assertEquals(Some("renders awesome images"), config.about)
  }

  @Test def aboutIsOptionalButPortIsRequired(): Unit = {
    val config = ServerConfig.fromConfig(ConfigFactory.parseString("microservice.interface = localhost"))
    assertEquals(None, config.about)
    try {
      // Only this access throws; building the config without a port succeeded above.
      config.port
      fail("a missing port was read")
    } catch {
      case _: ConfigException.Missing =>
    }
  }
}
