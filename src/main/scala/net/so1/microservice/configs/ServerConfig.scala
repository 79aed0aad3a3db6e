package net.so1.microservice.configs

import com.typesafe.config.Config

/**
  * The micro-service HTTP server configuration, coming from e.g. `application.conf`.
  *
  */
trait ServerConfig {

  /**
    * The interface to bind the server to, e.g. "localhost" or "0.0.0.0"
    */
  def interface: String

  /**
    * The port to bind the server to, e.g. 8080 or 9000
    */
  def port: Int

  /**
    * A message describing the HTTP-service, e.g. "renders awesome images"
    *
    * It is a good practice to describe the HTTP-service in one sentence.
    */
  def about: Option[String]
}

object ServerConfig {

  /**
    * Load the configuration from the standard Typesafe [[Config]] instance.
    *
    * Settings are expected to be found at the "microservice" path, e.g.
    *
    * {{{
    *   microservice {
    *     interface = "0.0.0.0"
    *     interface = ${?INTERFACE}
    *
    *     port = 9000
    *     port = ${?PORT}
    *
    *     # A message describing the http-service, e.g. "renders awesome images".
    *     about = "renders awesome images"
    *   }
    * }}}
    */
  def fromConfig(config: Config): ServerConfig = new ServerConfig {
    // Read on every call rather than cached; throws if the path is missing, so both settings are
    // required.
    override def interface: String = config.getString("microservice.interface")

    override def port: Int = config.getInt("microservice.port")

    // Optional: hasPath is false for an absent or null value, giving None instead of an exception.
    override def about: Option[String] = if (config.hasPath("microservice.about")) {
      Some(config.getString("microservice.about"))
    } else {
      None
    }
  }
}
