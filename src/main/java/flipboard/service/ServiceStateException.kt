package flipboard.service

/**
 * Exception to throw when a service isn't in the state an operation needs.
 */
class ServiceStateException : IllegalStateException()
