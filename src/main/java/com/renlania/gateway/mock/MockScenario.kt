/*
 * Lists the mock job kinds, each with an id tag, a recipient and a message text, and maps a job id
 * back to its kind. MockGatewayApi appends the tag to each job id it issues, and MockSmsSender
 * uses fromJobId to choose which callbacks a job gets.
 */
package com.renlania.gateway.mock

/** Each mock job encodes the behaviour it should show on the handset. */
enum class MockScenario(val tag: String, val recipient: String, val text: String) {
    OK("ok", "+923000000101", "Your verification code is 123456"),
    /**
     * The text is non-ASCII, so MockSmsSender.divide applies the 70 and 67 character limits to it.
     */
    URDU(
        "urdu", "+923000000102",
        "\u0622\u067e \u06a9\u06cc \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0645\u0646\u0638\u0648\u0631 \u06a9\u0631 \u0644\u06cc \u06af\u0626\u06cc \u06c1\u06d2\u06d4 \u0634\u06a9\u0631\u06cc\u06c1",
    ),
    NO_SERVICE("noservice", "+923000000103", "Your application has been approved."),
    MULTIPART(
        "multipart", "+923000000104",
        "This is a long mock message used to demonstrate multipart sending. It is split " +
            "into several SMS parts by the gateway, and the job is reported as sent only " +
            "after every part has been confirmed. Each part has its own sent and delivery " +
            "result.",
    ),
    PARTIAL(
        "partial", "+923000000105",
        "This long mock message demonstrates a partial failure. The first part is " +
            "accepted, but a later part fails, so the whole job is reported as failed " +
            "with part-level results and a partial sending flag for the server.",
    ),
    NO_CALLBACK("nocallback", "+923000000106", "This mock message never receives a sent callback."),
    UNDELIVERED("undelivered", "+923000000107", "This mock message is sent but not delivered."),
    /**
     * The recipient is not a phone number.
     */
    INVALID("invalid", "not-a-number", "This mock job has an invalid recipient.");

    companion object {
        /**
         * Takes the text after the last '-', so tags must not contain '-'. An id with no known tag
         * falls back to OK.
         */
        fun fromJobId(jobId: String): MockScenario {
            val tag = jobId.substringAfterLast('-')
            return entries.firstOrNull { it.tag == tag } ?: OK
        }
    }
}
