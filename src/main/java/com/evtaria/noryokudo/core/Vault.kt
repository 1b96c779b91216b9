package com.evtaria.noryokudo.core

import com.evtaria.noryokudo.ffi.NkFfi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Wrapper mỏng cho API review/Vault qua [NkFfi]. */
object Vault {

    /**
     * Unknown keys are ignored so extra fields in an FFI response do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val dueSer = ListSerializer(VaultItemState.serializer())

    private fun <T> unwrap(raw: String, deser: KSerializer<T>): T {
        val r = json.decodeFromString(FfiResponse.serializer(deser), raw)
        // A failed call surfaces as IllegalStateException carrying the FFI error text, or a
        // generic message when none is given.
        if (!r.success) throw IllegalStateException(r.error ?: "FFI error")
        // Success with null data still throws here; lookups where null is a valid answer must use
        // unwrapNullable.
        return r.data ?: throw IllegalStateException("FFI null data")
    }

    /** Giải `T?` từ chuỗi JSON; trả về null khi `data: null`. */
    private fun <T> unwrapNullable(raw: String, deser: KSerializer<T>): T? {
        val r = json.decodeFromString(FfiResponse.serializer(deser), raw)
        if (!r.success) throw IllegalStateException(r.error ?: "FFI error")
        return r.data
    }

    suspend fun init(path: String) {
        // Explicit Unit drops the decoded string; only the success check matters. FFI calls and
        // JSON parsing run on Dispatchers.Default, off the caller's thread.
        withContext<Unit>(Dispatchers.Default) {
            unwrap<String>(NkFfi.initDb(path), String.serializer())
        }
    }

    suspend fun upsert(
        itemType: String, itemKey: String, termDisplay: String,
        reading: String? = null, hanViet: String? = null, meaning: String? = null,
        level: String? = null
    ): Boolean = withContext(Dispatchers.Default) {
        unwrap<Boolean>(NkFfi.vaultUpsert(itemType, itemKey, termDisplay, reading ?: "", hanViet ?: "", meaning ?: "", level ?: ""), Boolean.serializer())
    }

    /** Trả về state FSRS mới. */
    suspend fun review(itemType: String, itemKey: String, termDisplay: String, level: String, rating: Int): FsrsNextState =
        withContext(Dispatchers.Default) {
            // Clock is passed in seconds as a Double, keeping the millisecond fraction:
            // 1_700_000_000_500 ms becomes 1_700_000_000.5.
            val now = System.currentTimeMillis() / 1000.0
            unwrap<FsrsNextState>(NkFfi.vaultReview(itemType, itemKey, termDisplay, level, rating, now), FsrsNextState.serializer())
        }

    /** Readonly: days FSRS WOULD schedule on `rating` for `item` (without persisting). */
    suspend fun previewIntervalDays(item: VaultItemState, rating: Int): Int = withContext(Dispatchers.Default) {
        val now = System.currentTimeMillis() / 1000.0
        // Elapsed time is seconds divided by 86400, so a 43200 s gap gives 0.5 days; an item never
        // reviewed counts as 0 days.
        val elapsedDays = item.lastReviewUnix?.let { ((now - it) / 86400.0).toFloat() } ?: 0f
        unwrap<FsrsNextState>(
            NkFfi.calculateFsrs(
                item.stability, item.difficulty, rating, item.reps.toInt(), elapsedDays
            ),
            FsrsNextState.serializer()
        ).intervalDays
    }

    /** Truy vấn trạng thái FSRS của 1 item; null khi FFI trả `data: null`. */
    suspend fun state(itemType: String, itemKey: String): VaultItemState? =
        withContext(Dispatchers.Default) {
            unwrapNullable(NkFfi.vaultState(itemType, itemKey), VaultItemState.serializer())
        }

    suspend fun due(level: String? = null, itemType: String? = null, limit: Int = 0): List<VaultItemState> =
        withContext(Dispatchers.Default) {
            val now = System.currentTimeMillis() / 1000.0
            unwrap<List<VaultItemState>>(NkFfi.vaultDue(level ?: "", itemType ?: "", limit, now), dueSer)
        }

    /** Mọi item trong vault. */
    suspend fun all(): List<VaultItemState> = withContext(Dispatchers.Default) {
        // limit=0, mốc thời gian 2100-01-01 (unix giây) → lấy hết mọi item
        unwrap(NkFfi.vaultDue("", "", 0, 4_102_444_800.0), dueSer)
    }

    /** Áp 1 state (JSON) cho item. */
    suspend fun apply(itemType: String, itemKey: String, stateJson: String): Boolean =
        withContext(Dispatchers.Default) {
            unwrap<Boolean>(NkFfi.vaultApply(itemType, itemKey, stateJson), Boolean.serializer())
        }

    /** Xóa bản ghi vault của item. */
    suspend fun delete(itemType: String, itemKey: String): Boolean =
        withContext(Dispatchers.Default) {
            unwrap<Boolean>(NkFfi.vaultDelete(itemType, itemKey), Boolean.serializer())
        }

    /** Báo lỗi nội dung của thẻ lên server; [reason] là mã lỗi, gửi dưới tên `issue`. */
    suspend fun reportCard(item: VaultItemState, reason: String, note: String? = null) =
        NoryokudoApi.reportContent(item.itemType, "${item.itemType}:${item.itemKey}", reason, note, SessionStore.userId)
}
