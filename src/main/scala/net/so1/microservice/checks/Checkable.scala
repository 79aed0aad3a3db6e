/*
 * Defines a check contract whose result is either a named Success or a named Failure carrying a
 * reason, with isFailure always the negation of isSuccess.
 */
package net.so1.microservice.checks

import net.so1.microservice.checks.Checkable.CheckResult

trait Checkable {
  def check(): CheckResult
}

object Checkable {
  sealed trait CheckResult {
    def name: String

    def isSuccess: Boolean

    def isFailure: Boolean = !isSuccess
  }

  case class Success(name: String) extends CheckResult {
    override def isSuccess: Boolean = true
  }

  case class Failure(name: String, reason: String) extends CheckResult {
    override def isSuccess: Boolean = false
  }
}
