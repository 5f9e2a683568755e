/*
 * Declares the Gson-mapped shapes of the server's video and user data and the Retrofit service
 * that fetches them, where each call is a suspend function returning an ApiResult envelope.
 * ApiClient builds that service once, on the first service() call. Its OkHttp interceptor reads
 * the stored login token on every request, so a token saved to MMKV later is sent on the next call
 * without rebuilding the client.
 */
package api

import com.tencent.mmkv.MMKV
import net.ApiResult
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

data class VideoEntry(val vod_id: Int = 0, val vod_name: String = "", val vod_play_url: String = "")

data class VodInfo(val vod_name: String = "", val vod_remarks: String = "", val vod_content: String = "")

data class VideoDetail(
    val vod_info: VodInfo = VodInfo(),
    val episodes: List<VideoEntry> = emptyList(),
    val recommend: List<VideoEntry> = emptyList()
)

data class UserInfo(val user_name: String = "")

interface ApiService {
    @GET("user/info") suspend fun getUserInfo(): ApiResult<UserInfo>
    @POST("user/token") suspend fun refreshToken(): ApiResult<String>
    @GET("user/profile") suspend fun getProfile(): ApiResult<Map<String, Any>>
    @GET("user/history") suspend fun getHistory(@Query("limit") limit: Int): ApiResult<List<VideoEntry>>
    @GET("advert") suspend fun getAdverts(@Query("type") type: Int): ApiResult<List<VideoEntry>>
    @GET("recommend") suspend fun getRecommend(): ApiResult<List<VideoEntry>>
    @GET("video/detail") suspend fun videoDetail(@QueryMap params: Map<String, String>): ApiResult<VideoDetail>
    @POST("video/heat") suspend fun videoHeatAdd(@QueryMap params: Map<String, String>): ApiResult<Any>
}

object ApiClient {
    private val service by lazy {
        // The token is read from MMKV inside the interceptor, so every request carries the current
        // value; when no token is stored, an empty token header is still sent.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = MMKV.defaultMMKV().decodeString("last_login_token") ?: ""
            chain.proceed(chain.request().newBuilder().header("token", token).build())
        }.build()
        // The tvb.api.url system property overrides the base URL. It must be set before the first
        // service() call, because the lazy value is built only once.
        Retrofit.Builder()
            .baseUrl(System.getProperty("tvb.api.url", "http://127.0.0.1:8090/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun service(): ApiService = service
}
