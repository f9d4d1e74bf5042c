/*
 * Wraps the trade service's membership and order endpoints as blocking calls: each public method
 * builds a path, passes it with the bearer token to call, and decodes the returned text with the
 * shared lenient Json into a serializable model. call is the one place that sends the request,
 * reads the body and turns a non-2xx status into MembershipApiException. execute blocks the
 * calling thread until a response arrives or a timeout hits (5 s to connect, 10 s to read).
 */
package com.elvevia.app.membership

import com.elvevia.app.BuildConfig
import com.elvevia.app.session.Http
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 会员 / 订单客户端，请求走 Bearer。
 *
 * 端点（base /trade）：
 *   GET  /api/v1/me/entitlements   ← EntitlementStatus
 *   GET  /api/v1/commerce/skus?platform=android ← { items }
 *   GET  /api/v1/commerce/orders   ← { items }
 *   POST /api/v1/commerce/orders   ← OrderItem
 *   POST /api/v1/commerce/orders/{no}/pay ← PayStart
 *   GET  /api/v1/commerce/orders/{no} ← OrderItem
 *   POST /api/v1/commerce/orders/{no}/cancel ← OrderItem
 *
 * 解析容错（ignoreUnknownKeys、isLenient）。
 */
class MembershipApi(
    private val baseUrl: String = BuildConfig.TRADE_BASE_URL,
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true },
) {

    /** 当前会员权益与用量。 */
    fun entitlements(token: String): EntitlementStatus =
        json.decodeFromString(call("/api/v1/me/entitlements", "GET", token))

    /** 可售 SKU 列表（android 平台）。 */
    fun skus(token: String): List<SkuItem> =
        json.decodeFromString<Items<SkuItem>>(call("/api/v1/commerce/skus?platform=android", "GET", token)).items

    /** 我的订单列表。 */
    fun orders(token: String): List<OrderItem> =
        json.decodeFromString<Items<OrderItem>>(call("/api/v1/commerce/orders", "GET", token)).items

    /** 创建订单。 */
    fun createOrder(token: String, skuId: String, channel: String, idempotencyKey: String): OrderItem {
        // The platform is always "android", matching the skus query; the caller-supplied
        // idempotency_key is sent as is.
        val body = buildJsonObject {
            put("sku_id", skuId)
            put("channel", channel)
            put("platform", "android")
            put("idempotency_key", idempotencyKey)
        }.toString()
        // The reply is decoded as an OrderItem; fields the model lacks are ignored because of
        // ignoreUnknownKeys.
        return json.decodeFromString(call("/api/v1/commerce/orders", "POST", token, body))
    }

    /** 对已创建的订单发起支付。 */
    fun startPay(token: String, orderNo: String): PayStart =
        json.decodeFromString(call("/api/v1/commerce/orders/$orderNo/pay", "POST", token, "{}"))

    /** 单笔订单状态。 */
    fun order(token: String, orderNo: String): OrderItem =
        json.decodeFromString(call("/api/v1/commerce/orders/$orderNo", "GET", token))

    /** 取消订单。 */
    fun cancel(token: String, orderNo: String): OrderItem =
        json.decodeFromString(call("/api/v1/commerce/orders/$orderNo/cancel", "POST", token, "{}"))

    // A null body gives a bodiless request, which OkHttp allows for GET; POSTs without a payload
    // pass "{}" because OkHttp rejects POST with no body.
    private fun call(path: String, method: String, token: String, body: String? = null): String {
        val req = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response on both paths, including when the exception below is thrown; the
        // body is read into text once, before the status check, since it cannot be consumed twice.
        return client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // If the error body is not a JSON object, or message is missing or null, runCatching
            // and the casts yield null and the generic text is used, e.g. a 503 HTML page becomes
            // "请求失败（503）".
            if (!resp.isSuccessful) {
                // 优先使用服务端返回的 message 字段
                val msg = runCatching {
                    (json.parseToJsonElement(text).jsonObject["message"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
                throw MembershipApiException(resp.code, msg ?: "请求失败（${resp.code}）")
            }
            // A success with no body returns "", which the callers' decodeFromString will then
            // reject.
            text
        }
    }
}
