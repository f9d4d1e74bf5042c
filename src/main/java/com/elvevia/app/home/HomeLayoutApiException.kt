package com.elvevia.app.home

/** 端内布局接口非成功响应：携带 HTTP 状态码与错误信息。 */
class HomeLayoutApiException(val httpCode: Int, override val message: String) : RuntimeException(message)
