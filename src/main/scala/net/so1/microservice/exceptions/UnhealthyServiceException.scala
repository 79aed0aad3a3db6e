package net.so1.microservice.exceptions

/**
  * An exception denoting that the micro-service is not healthy, e.g. a failed [[net.so1.microservice.checks.Checkable]].
  *
  * @param reason The reason why it is not healthy.
  */
class UnhealthyServiceException(reason: String) extends IllegalStateException(reason)
