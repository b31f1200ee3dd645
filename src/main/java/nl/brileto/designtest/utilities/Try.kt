/*
 * Holds a value or an exception. of wraps a block's result and catches its Exceptions but lets
 * Errors through. success and fail run only for their own case and return the same Try, so they
 * chain.
 */
package nl.brileto.designtest.utilities

sealed class Try<out T> {
    class Success<out T>(val value: T) : Try<T>()
    class Fail(val exception: Exception) : Try<Nothing>()

    fun success(block: (T) -> Unit): Try<T> {
        if (this is Success) block(value)
        return this
    }

    fun fail(block: (Exception) -> Unit): Try<T> {
        if (this is Fail) block(exception)
        return this
    }

    companion object {
        fun <T> of(block: () -> T): Try<T> = try { Success(block()) } catch (e: Exception) { Fail(e) }
    }
}
