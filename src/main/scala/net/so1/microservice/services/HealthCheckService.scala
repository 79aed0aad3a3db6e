/*
 * Runs a set of health checks and folds their results into one response, where any failed result
 * makes the whole response Unhealthy and otherwise Healthy. The dummy variant reports Healthy with
 * no checks, the sync variant runs checks one after another on the calling thread, and the async
 * variant spreads them over a fork-join pool. Both real variants share the toResponse conversion.
 */
package net.so1.microservice.services

import net.so1.microservice.checks.Checkable
import net.so1.microservice.checks.Checkable.CheckResult

import scala.collection.parallel.ForkJoinTaskSupport
import scala.concurrent.forkjoin.ForkJoinPool

trait HealthCheckService {
  def checkHealth(): HealthCheckService.HealthCheckServiceResponse
}

object HealthCheckService {
  sealed trait HealthStatus
  case object Healthy extends HealthStatus
  case object Unhealthy extends HealthStatus

  sealed trait HealthCheckServiceResponse
  case class HealthStatusResponse(status: HealthStatus, checks: Set[CheckResult]) extends HealthCheckServiceResponse
  case object FailureResponse extends HealthCheckServiceResponse

  implicit class CheckResultsAnalyzer(results: Set[CheckResult]) {
    def toResponse(): HealthCheckServiceResponse = {
      // An empty result set has no failure, so no checks yields Healthy.
      if (results.exists(_.isFailure))
        HealthStatusResponse(Unhealthy, results)
      else
        HealthStatusResponse(Healthy, results)
    }
  }
}

class DummyHealthCheckService extends HealthCheckService {
  import HealthCheckService._

  override def checkHealth(): HealthCheckServiceResponse = HealthStatusResponse(Healthy, Set.empty)
}

class SyncHealthCheckService(checks: Set[Checkable]) extends HealthCheckService {
  import HealthCheckService._

  override def checkHealth(): HealthCheckServiceResponse = {
    // Results land in a Set, so equal results from different checks collapse into one entry.
    val checkResults = checks.map(_.check())
    checkResults.toResponse()
  }

}

class AsyncHealthCheckService(checks: Set[Checkable], pool: ForkJoinPool = new ForkJoinPool(2)) extends HealthCheckService {
  import HealthCheckService._

  override def checkHealth(): HealthCheckServiceResponse = {
    // run the checks in parallel on the given pool
    val parChecks = checks.par
    // This makes the map below run on the given pool, which by default has two threads, instead of
    // the shared default pool.
    parChecks.tasksupport = new ForkJoinTaskSupport(pool)
    // The parallel map returns only after every check finishes, and seq turns the results back
    // into an ordinary Set for toResponse.
    val checkResults = parChecks.map(_.check()).seq
    checkResults.toResponse()
  }

}
