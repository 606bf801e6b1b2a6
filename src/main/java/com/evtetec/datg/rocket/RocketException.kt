/*
 * Reports a request that completed with a status outside 200..299. It keeps the request and
 * response, and its message quotes the method, URL, status and decoded body.
 */
package com.evtetec.datg.rocket

class RocketException : Exception {

    constructor(message: String) : super(message)

    constructor(request: Request, response: Response)
            : this(toError(request, response)) {

        this.request = request
        this.response = response
    }

    /**
     * Left unset by the message-only constructor; reading it then throws.
     */
    lateinit var request : Request
    lateinit var response: Response

    companion object {
        @JvmStatic
        internal fun toError(request: Request, response: Response): String =
                """
                |RocketException: The ${request.type} request to ${request.url} resulted in a ${response.code} status code.
                |The response contained the following body: ${response.stringBody}
                |
                |""".trimMargin()
    }
}
