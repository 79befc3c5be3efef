package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * Marker interface. AudioCacheService implements it; no member of it is used.
 */
interface AdTask {
}
