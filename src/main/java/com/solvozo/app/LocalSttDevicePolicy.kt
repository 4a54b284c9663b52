/*
 * Decides whether a device can host a pack, checking ABI, then total RAM, then free storage, and
 * returning the first failed requirement.
 */
package com.solvozo.app

object LocalSttDevicePolicy {
    const val SAFETY_MARGIN_BYTES = 128L * 1024L * 1024L

    /**
     * The result is remaining download plus installed size plus a 128 MiB margin. For example, the
     * 682,215,356-byte pack with 200,000,000 bytes already fetched needs 482,215,356 + 682,215,356
     * + 134,217,728 = 1,298,648,440 bytes. Over-counted progress clamps to zero.
     */
    fun requiredFreeBytes(
        pack: LocalSttModelPack,
        alreadyDownloadedBytes: Long,
    ): Long =
        (pack.downloadSizeBytes - alreadyDownloadedBytes).coerceAtLeast(0L) +
            pack.installedSizeBytes + SAFETY_MARGIN_BYTES

    fun evaluate(
        pack: LocalSttModelPack,
        supportedAbis: List<String>,
        totalRamBytes: Long,
        availableStorageBytes: Long,
        alreadyDownloadedBytes: Long,
    ): LocalSttEligibility {
        // This is an exact string match, so only arm64-v8a is accepted.
        if ("arm64-v8a" !in supportedAbis) return LocalSttEligibility.UnsupportedAbi
        if (totalRamBytes < pack.minimumRamBytes) return LocalSttEligibility.InsufficientMemory
        if (availableStorageBytes < requiredFreeBytes(pack, alreadyDownloadedBytes)) {
            return LocalSttEligibility.InsufficientStorage
        }
        return LocalSttEligibility.Eligible
    }
}
