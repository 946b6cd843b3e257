package com.brameria.lagupancepondaagkenangan;

/**
 * Marks AudioCacheService as the screens' cache connection. The screens only keep a field of this
 * type and clear it, so it needs no members.
 */
public interface CacheLoadTask {
}
