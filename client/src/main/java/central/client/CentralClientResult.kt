package central.client

/**
 * The outcome of a Central call: its data, or the error of a failed request or a non-2xx answer.
 */
sealed interface CentralClientResult<out T> {
    data class Success<T>(val data: T) : CentralClientResult<T>

    data class Error(val error: Throwable) : CentralClientResult<Nothing>
}
