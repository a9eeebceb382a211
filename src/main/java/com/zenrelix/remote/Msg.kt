/*
 * Names message kinds with fixed snake_case strings for registration, greeting, calls with
 * acknowledgement and response, signalling, input, goodbye, login, signup and SMS codes.
 */
package com.zenrelix.remote

object Msg {
    const val Register = "register"
    const val Hello = "hello"
    const val Call = "call"
    const val CallAck = "call_ack"
    const val CallResponse = "call_response"
    const val Signal = "signal"
    const val Input = "input"
    const val Bye = "bye"
    const val AuthLogin = "auth_login"
    const val AuthSignup = "auth_signup"
    const val SmsCodeReq = "sms_code_req"
    const val SmsCodeResp = "sms_code_resp"
}
