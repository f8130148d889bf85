/*
 * Turns one scanned string into a ScanDecision for the current mode, which is picked by needEan
 * and needKiz. It never changes items. It only names the item key to commit and the key to hold
 * for the next scan, and the caller applies them. The caller passes the held key back as
 * pendingKey on the following scan. When both flags are set, each KIZ must follow an EAN that
 * picked the same item.
 */
package ru.valtavel.app

object InteractiveScan {

    fun decide(
        raw: String,
        items: List<ApiClient.AssignmentItem>,
        needEan: Boolean,
        needKiz: Boolean,
        pendingKey: String?,
    ) : ScanDecision {
        // The kind drives every branch below. In the first three modes, any kind other than the
        // one expected there is rejected.
        val kind = ScanCodes.kind(raw)

        // Paired mode: the EAN only selects the item, and the following KIZ is what commits a
        // unit.
        if (needEan && needKiz) {
            if (kind == ScanCodes.Kind.EAN) {
                val item = ScanCodes.findByEan(items, raw)
                // A found item with quantity left commits nothing yet. Its key is returned as
                // supplementKey so that the caller can send it back as pendingKey along with the
                // KIZ.
                return when {
                    item == null -> ScanDecision(false, false, 2,
                        "ЕАН не найден в документе · $raw")
                    item.remain <= 0 -> ScanDecision(false, false, 2,
                        "Позиция уже набрана: ${item.name}")
                    else -> ScanDecision(true, true, 1,
                        "Позиция найдена: ${item.name}. Сканируйте КИЗ",
                        supplementKey = ScanCodes.itemKey(item))
                }
            }
            if (kind == ScanCodes.Kind.KIZ) {
                val gtin = ScanCodes.gtinFromKiz(raw)
                // A KIZ from which no GTIN can be taken is rejected before any item lookup.
                if (gtin == null) {
                    return ScanDecision(false, false, 2, "КИЗ без GTIN после 01")
                }
                val gtinLabel = ScanCodes.gtinLabel(gtin)
                // A pendingKey that matches no item is handled as if there were none, and the code
                // falls through to the GTIN-only lookup below.
                val pending = pendingKey?.let { key ->
                    items.find { ScanCodes.itemKey(it) == key }
                }
                if (pending != null) {
                    // The GTIN is checked against the pending item alone. A KIZ whose GTIN belongs
                    // to a different line is rejected even though that GTIN is in the document.
                    val ok = ScanCodes.findByGtin(listOf(pending), gtin).isNotEmpty()
                    if (!ok) {
                        return ScanDecision(false, false, 2,
                            "КИЗ не от этой позиции · GTIN $gtinLabel · ${pending.name}")
                    }
                    if (pending.remain <= 0) {
                        return ScanDecision(false, false, 2,
                            "Количество уже набрано: ${pending.name}")
                    }
                    // done means this KIZ takes the last unit. With remain 1, the item closes and
                    // consumeSupplement tells the caller to drop the held key. With remain 3, the
                    // message reports 2 left and the key stays pending for the next KIZ.
                    val done = pending.remain <= 1
                    return ScanDecision(true, true, 1,
                        if (done) {
                            "КИЗ принят · ${pending.name} — позиция закрыта · GTIN $gtinLabel"
                        } else {
                            "КИЗ принят · ${pending.name} · осталось ${pending.remain - 1} · GTIN $gtinLabel"
                        },
                        commitKey = ScanCodes.itemKey(pending),
                        supplementKey = if (!done) ScanCodes.itemKey(pending) else null,
                        consumeSupplement = done,
                    )
                }
                // Without a pending item, a KIZ is never accepted in this mode. The code only
                // reports whether its GTIN exists and asks for the EAN first.
                val matches = ScanCodes.findByGtin(items, gtin)
                return if (matches.isEmpty()) {
                    ScanDecision(false, false, 2,
                        "GTIN $gtinLabel в документе нет")
                } else {
                    ScanDecision(false, false, 2,
                        "GTIN $gtinLabel есть: ${matches.first().name}. Сначала ЕАН")
                }
            }
            return ScanDecision(false, false, 2,
                "Ожидался ЕАН или КИЗ · считано не распознано")
        }

        if (needEan && !needKiz) {
            if (kind == ScanCodes.Kind.KIZ) {
                val gtin = ScanCodes.gtinFromKiz(raw)
                // The hint shows the GTIN read from the mistaken KIZ, or nothing when none can be
                // taken.
                val hint = if (gtin != null) " · в КИЗ GTIN ${ScanCodes.gtinLabel(gtin)}" else ""
                return ScanDecision(false, false, 2,
                    "В этом режиме нужен ЕАН, не КИЗ$hint")
            }
            if (kind != ScanCodes.Kind.EAN) {
                return ScanDecision(false, false, 2, "Ожидался ЕАН")
            }
            val item = ScanCodes.findByEan(items, raw)
            if (item == null) {
                return ScanDecision(false, false, 2, "ЕАН не найден в документе · $raw")
            }
            if (item.remain <= 0) {
                return ScanDecision(false, false, 2, "Количество уже набрано: ${item.name}")
            }
            // Example: remain 5 and total 10 give "осталось 4 из 10". Only commitKey is set
            // because no KIZ follows in this mode.
            val done = item.remain <= 1
            return ScanDecision(true, true, 1,
                if (done) {
                    "ЕАН принят · ${item.name} — готово"
                } else {
                    "ЕАН принят · ${item.name} · осталось ${item.remain - 1} из ${item.total}"
                },
                commitKey = ScanCodes.itemKey(item))
        }

        // KIZ-only mode picks the item by GTIN alone. Some rejections here pass 3 instead of 2 as
        // the third value.
        if (!needEan && needKiz) {
            if (kind == ScanCodes.Kind.EAN) {
                return ScanDecision(false, false, 2,
                    "В этом режиме нужен КИЗ, считан ЕАН · $raw")
            }
            if (kind != ScanCodes.Kind.KIZ) {
                return ScanDecision(false, false, 3, "Не похоже на КИЗ")
            }
            val gtin = ScanCodes.gtinFromKiz(raw)
                ?: return ScanDecision(false, false, 3, "КИЗ без GTIN после 01")
            val gtinLabel = ScanCodes.gtinLabel(gtin)
            val matches = ScanCodes.findByGtin(items, gtin)
            if (matches.isEmpty()) {
                return ScanDecision(false, false, 3, "КИЗ нет в документе · GTIN $gtinLabel")
            }
            // Lines with nothing left are skipped, and the first open line in list order is the
            // one committed.
            val target = matches.filter { it.remain > 0 }
            if (target.isEmpty()) {
                return ScanDecision(false, false, 2, "Количество уже набрано · GTIN $gtinLabel")
            }
            // Counts distinct products among the open lines, identifying each by productId, then
            // gtin, then item key. Two open lines with the same productId add no hint. Three lines
            // of different products give "первая из 3 позиций".
            val uniqCards = target.map { it.productId.ifBlank { it.gtin.ifBlank { ScanCodes.itemKey(it) } } }.toSet()
            val item = target.first()
            val hint = if (uniqCards.size > 1) " · первая из ${target.size} позиций" else ""
            val done = item.remain <= 1
            return ScanDecision(true, true, 1,
                if (done) {
                    "КИЗ принят · ${item.name} — позиция закрыта$hint · GTIN $gtinLabel"
                } else {
                    "КИЗ принят · ${item.name} · осталось ${item.remain - 1}$hint · GTIN $gtinLabel"
                },
                commitKey = ScanCodes.itemKey(item))
        }

        // With neither flag set, every scan is accepted and no key is returned.
        return ScanDecision(true, true, 1, "Код принят в список")
    }
}
