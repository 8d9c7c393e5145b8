/*
 * Collects the string codes used in SMS blockers and send failures, and turns SmsManager numeric
 * result codes into a code name and a diagnostic message. code and message look the number up in
 * the same private map and fall back when it has no entry: code(5) gives LIMIT_EXCEEDED, while 25
 * gives SMS_ERROR_25 and "Android reported SMS error 25 while sending.". RESULT_OK has no entry
 * either, so code(RESULT_OK) yields SMS_ERROR_-1.
 */
package com.renlania.gateway.sms

/** Diagnostic codes and messages for SMS failures. */
object SmsErrors {
    /**
     * Returned by blocker when DeviceTelephony reports no SMS support, before any permission or
     * SIM check.
     */
    const val NO_SMS_SUPPORT = "NO_SMS_SUPPORT"
    /**
     * Used both when blocker finds SEND_SMS missing and when submit catches a SecurityException,
     * so either path yields the same code.
     */
    const val PERMISSION_DENIED = "PERMISSION_DENIED"
    /**
     * Returned when the SIM state reads absent or no TelephonyManager exists; an unreadable SIM
     * state does not trigger it.
     */
    const val NO_SIM = "NO_SIM"
    /**
     * Only on the default-SIM path: more than one SIM and a negative default SMS subscription id.
     */
    const val SIM_NOT_SELECTED = "SIM_NOT_SELECTED"
    /**
     * Set when an explicit subscription id is missing from the listed active SIMs; never set when
     * READ_PHONE_STATE is missing, since the list then cannot be read.
     */
    const val SIM_UNAVAILABLE = "SIM_UNAVAILABLE"
    /** [android.app.Activity.RESULT_OK], the result code of a successful send. */
    const val RESULT_OK = -1
    const val INTERRUPTED = "INTERRUPTED"
    const val CLAIM_LOST = "CLAIM_LOST"
    const val DELIVERY_FAILED = "DELIVERY_FAILED"
    const val CALLBACK_TIMEOUT = "CALLBACK_TIMEOUT"
    /**
     * Paired with the exception's simple class name, as in "Android could not start sending
     * (IllegalStateException)."; submit's INVALID_ARGUMENTS is a literal matching the map's name
     * for code 11, not a constant here.
     */
    const val SEND_EXCEPTION = "SEND_EXCEPTION"

    // SmsManager result codes mapped to a code name and a diagnostic message.
    private val known: Map<Int, Pair<String, String>> = mapOf(
        1 to (
            "GENERIC_FAILURE" to "The carrier or modem rejected the message. Check signal, account balance and the recipient number."
            ),
        2 to (
            "RADIO_OFF" to "SMS could not be sent because the mobile radio is off. Turn off airplane mode."
            ),
        3 to (
            "NULL_PDU" to "Android could not encode the message for sending."
            ),
        4 to (
            "NO_SERVICE" to "SMS could not be sent because mobile service is unavailable."
            ),
        5 to (
            "LIMIT_EXCEEDED" to "Android's SMS sending limit was reached or the confirmation dialog was declined."
            ),
        6 to (
            "FDN_CHECK_FAILURE" to "The recipient is blocked by the SIM's fixed dialing numbers."
            ),
        7 to (
            "SHORT_CODE_NOT_ALLOWED" to "Sending to this premium short code was not approved on the device."
            ),
        8 to (
            "SHORT_CODE_NEVER_ALLOWED" to "Sending to this premium short code is blocked on the device."
            ),
        9 to (
            "RADIO_NOT_AVAILABLE" to "The mobile radio is not available right now."
            ),
        10 to (
            "NETWORK_REJECT" to "The mobile network rejected the message."
            ),
        11 to (
            "INVALID_ARGUMENTS" to "Android rejected the message arguments."
            ),
        12 to (
            "INVALID_STATE" to "The modem was not ready to send the message."
            ),
        13 to (
            "NO_MEMORY" to "The device did not have enough memory to send the message."
            ),
        14 to (
            "INVALID_SMS_FORMAT" to "The message format was rejected."
            ),
        15 to (
            "SYSTEM_ERROR" to "Android reported a system error while sending."
            ),
        16 to (
            "MODEM_ERROR" to "The modem reported an error while sending."
            ),
        17 to (
            "NETWORK_ERROR" to "The mobile network reported an error while sending."
            ),
        18 to (
            "ENCODING_ERROR" to "The message could not be encoded."
            ),
        19 to (
            "INVALID_SMSC_ADDRESS" to "The SIM's message center number is invalid."
            ),
        20 to (
            "OPERATION_NOT_ALLOWED" to "The carrier does not allow this SIM to send the message."
            ),
        21 to (
            "INTERNAL_ERROR" to "Android reported an internal error while sending."
            ),
        22 to (
            "NO_RESOURCES" to "The device had no resources available to send the message."
            ),
        23 to (
            "CANCELLED" to "Sending was cancelled by the system."
            ),
        24 to (
            "REQUEST_NOT_SUPPORTED" to "The device or carrier does not support this request."
            ),
        32 to (
            "NO_DEFAULT_SMS_APP" to "The device has no default SMS app configured."
            ),
        33 to (
            "USER_NOT_ALLOWED" to "This device user is not allowed to send SMS."
            ),
    )

    /** The code name for a result code; unknown codes become SMS_ERROR_<code>. */
    fun code(resultCode: Int): String = known[resultCode]?.first ?: "SMS_ERROR_$resultCode"

    /** The diagnostic line for a non-ok result. */
    fun message(resultCode: Int): String = known[resultCode]?.second
        ?: "Android reported SMS error $resultCode while sending."
}
