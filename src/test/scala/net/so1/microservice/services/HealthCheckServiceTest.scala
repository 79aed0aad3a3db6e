/*
 * Tests that SyncHealthCheckService and AsyncHealthCheckService combine results the same way. Any
 * Failure makes the answer Unhealthy, an empty set of checks is Healthy, and each check's result
 * comes back in the set. The async service is also shown to run its checks on the ForkJoinPool it
 * is given.
 */
package net.so1.microservice.services

import java.util.concurrent.{ForkJoinPool, ForkJoinTask}

import net.so1.microservice.checks.Checkable
import net.so1.microservice.checks.Checkable.{CheckResult, Failure, Success}
import net.so1.microservice.services.HealthCheckService.{Healthy, HealthStatusResponse, Unhealthy}
import org.junit.Assert._
import org.junit.Test

class HealthCheckServiceTest {
  /**
   * onPool compares against this exact pool by reference, so it is the one passed to each
   * AsyncHealthCheckService.
   */
  private val pool = new ForkJoinPool(2)

  /** Fails when it does not run on the pool handed to the service. */
  private val onPool = new Checkable {
    override def check(): CheckResult =
      if (ForkJoinTask.getPool eq pool) Success("pool") else Failure("pool", "not on the given pool")
  }
  private val down = new SwitchCheck("db", Some("down"))

  @Test def oneFailureMakesTheAnswerUnhealthy(): Unit = {
    val failed = Failure("db", "down")
    assertEquals(HealthStatusResponse(Unhealthy, Set(Success("disk"), failed)),
      new SyncHealthCheckService(Set(new SwitchCheck("disk"), down)).checkHealth())
    // onPool reports Success only when it ran on pool, so matching this set also proves the async
    // service used the given pool.
    assertEquals(HealthStatusResponse(Unhealthy, Set(Success("pool"), failed)),
      new AsyncHealthCheckService(Set(onPool, down), pool).checkHealth())
    assertEquals(HealthStatusResponse(Healthy, Set(Success("pool"))),
      new AsyncHealthCheckService(Set(onPool), pool).checkHealth())
  }

  @Test def noChecksIsHealthy(): Unit = {
    assertEquals(HealthStatusResponse(Healthy, Set.empty), new SyncHealthCheckService(Set.empty).checkHealth())
    assertEquals(HealthStatusResponse(Healthy, Set.empty), new AsyncHealthCheckService(Set.empty, pool).checkHealth())
  }
}
