package work

/** The result that asks for a retry. */
class RetryResult
