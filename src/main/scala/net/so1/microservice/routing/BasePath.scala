/*
 * Turns a base and extra segments into an Akka HTTP path matcher.
 */
package net.so1.microservice.routing

import akka.http.scaladsl.server.PathMatcher

case class BasePath(base: String, segments: String*) {
  def path: PathMatcher[Unit] = {
    // For example, BasePath("api", "v1") matches api/v1.
    segments.foldLeft(PathMatcher(base))((path, sub) => path / PathMatcher(sub))
  }

  override def toString: String = (base +: segments).mkString("/")
}
