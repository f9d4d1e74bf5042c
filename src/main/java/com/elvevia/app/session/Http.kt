/*
 * Shares one OkHttp client that, on a 401, gets a fresh token from the bound session and retries
 * once; without a bound session the 401 is returned unchanged.
 */
package com.elvevia.app.session

import okhttp3.Authenticator
import okhttp3.OkHttpClient

/**
 * App 内共享的 OkHttp 客户端，挂「401 自动刷新令牌重试」Authenticator。
 * 刷新所用的会话通过 [bind] 绑定；未绑定时 401 不做重试。
 */
object Http {
  @Volatile private var session: AppSession? = null

  fun bind(s: AppSession) {
    session = s
  }

  private val refreshOn401 = Authenticator { _, response ->
    val s = session ?: return@Authenticator null
    // Requests sent without an Authorization header are never retried.
    val sent = response.request.header("Authorization") ?: return@Authenticator null
    // 只刷一次：本请求已带着刷新后的 token 又被拒，说明不是 access 过期，刷新也救不回 → 放弃。
    if (response.priorResponse != null) return@Authenticator null
    val fresh = s.refreshBlocking(sent.removePrefix("Bearer ").trim()) ?: return@Authenticator null
    response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
  }

  val client: OkHttpClient =
    OkHttpClient.Builder()
      .authenticator(refreshOn401)
      .build()
}
