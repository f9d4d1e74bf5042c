package com.elvevia.app.inbox

/**
 * 站内信 API 异常。
 *
 * @property httpCode HTTP 状态码。
 * @property message 错误提示文案。
 */
public class InboxApiException(public val httpCode: Int, override val message: String) :
  RuntimeException(message)
