/*
 * Fills a LinearLayout with rows for assignment items in one of seven layouts, chosen by a STYLE_*
 * number. bind clamps the style and sends it either to a per-item row builder or to the table and
 * grouped builders, which also add headers. Every builder uses the same helpers for code, quantity
 * and cell text, and calls bindCell, paintQty and dimIfDone. As a result, an item with remain > 0
 * gets the qty_remain colour at full opacity, and a finished item is faded. bind only appends and
 * keeps any children the parent already has.
 */
package ru.valtavel.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Отрисовка списка позиций задания в одном из стилей STYLE_*.
 */
object AssignmentListRenderer {

    const val STYLE_TABLE = 0
    const val STYLE_TWOLINE = 1
    const val STYLE_BADGE = 2
    const val STYLE_GROUPED = 3
    const val STYLE_PROGRESS = 4
    const val STYLE_CARDS = 5
    const val STYLE_MINI = 6
    const val STYLE_COUNT = 7

    /** Добавить строки в контейнер согласно стилю. */
    fun bind(parent: LinearLayout, items: List<ApiClient.AssignmentItem>, style: Int) {
        val inflater = LayoutInflater.from(parent.context)

        // Out-of-range values are clamped: -1 becomes the table and 9 becomes mini. STYLE_TABLE
        // itself is handled by the else branch.
        when (style.coerceIn(STYLE_TABLE, STYLE_MINI)) {
            STYLE_TWOLINE -> items.forEach { addTwoline(inflater, parent, it) }
            STYLE_BADGE -> items.forEach { addBadge(inflater, parent, it) }
            STYLE_GROUPED -> bindGrouped(inflater, parent, items)
            STYLE_PROGRESS -> items.forEach { addProgress(inflater, parent, it) }
            STYLE_CARDS -> items.forEach { addCard(inflater, parent, it) }
            STYLE_MINI -> items.forEach { addMini(inflater, parent, it) }
            else -> bindTable(inflater, parent, items)
        }
    }

    /** «1» → «ячейка 1». Уже с префиксом — без изменений. Пусто — пусто. */
    fun cellLabel(raw: String): String {
        val v = raw.trim()
        if (v.isEmpty()) return ""
        // The match ignores case, so "Ячейка 5" stays unchanged while " 5 " becomes "ячейка 5".
        // Any text that contains the stem is left as it is.
        return if (v.contains("ячейк", ignoreCase = true)) v else "ячейка $v"
    }

    /** Артикул, иначе код, иначе GTIN; пусто → «—». */
    fun itemCode(item: ApiClient.AssignmentItem): String =
        item.article.trim().ifEmpty { item.code.trim() }
            .ifEmpty { item.gtin.trim() }
            .ifEmpty { "—" }

    /**
     * Строка количества: «ост. N из M» (с «≠», если отсканировано + остаток не равно всего) или «готово M».
     * Если total неизвестно (≤0) — сводный текст без дроби.
     */
    fun qtyLine(item: ApiClient.AssignmentItem): String {
        val total = item.total
        val remain = item.remain
        val scanned = item.scanned
        // A mismatch counts only when total is known. Example: scanned 3, remain 5, total 10 gives
        // 8 ≠ 10, so the result is "ост. 5 из 10 ≠".
        val mismatch = total > 0 && scanned + remain != total

        return when {
            // With an unknown total, remain 4 gives "не отсканировано 4", while remain 0 or a
            // negative value gives the bare number, such as "0".
            total <= 0 -> {
                if (remain > 0) "не отсканировано $remain" else "$remain"
            }
            // When remain ≤ 0 and total is 10, the result is "готово 10" even if the scanned count
            // differs, because the mismatch mark appears only in this branch.
            remain > 0 -> {
                val base = "ост. $remain из $total"
                if (mismatch) "$base ≠" else base
            }
            else -> "готово $total"
        }
    }

    // --- 0 Таблица ---
    private fun bindTable(inflater: LayoutInflater, parent: LinearLayout, items: List<ApiClient.AssignmentItem>) {
        // The header is inflated with attachToRoot true, so it goes straight into parent. Rows are
        // inflated detached and added explicitly at the end of each pass.
        inflater.inflate(R.layout.item_ms_table_header, parent, true)

        items.forEach { item ->
            val row = inflater.inflate(R.layout.item_ms_table_row, parent, false)

            row.findViewById<TextView>(R.id.itemCode).text = itemCode(item)

            // A blank name falls back to "Товар", as in every other style.
            row.findViewById<TextView>(R.id.itemName).text = item.name.ifBlank { "Товар" }

            val qty = row.findViewById<TextView>(R.id.itemQty)
            qty.text = qtyLine(item)
            paintQty(qty, item)

            bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
            dimIfDone(row, item)

            parent.addView(row)
        }
    }

    // --- 3 Группировка по ячейке ---
    private fun bindGrouped(inflater: LayoutInflater, parent: LinearLayout, items: List<ApiClient.AssignmentItem>) {
        // Trimming and lowercasing put "A1 " and "a1" in the same group.
        fun cellKey(item: ApiClient.AssignmentItem): String = item.cell.trim().lowercase()

        // Items with an empty cell sort last, because false orders before true. The rest sort by
        // cell key, then by name ignoring case. The sort is stable, so exact ties keep their input
        // order.
        val sorted = items.sortedWith(
            compareBy<ApiClient.AssignmentItem> { it.cell.trim().isEmpty() }
                .thenBy { cellKey(it) }
                .thenBy { it.name.lowercase() }
        )

        // Starting from null means the first item always opens a header, even when its key is
        // empty.
        var currentCellKey: String? = null

        for (item in sorted) {
            val key = cellKey(item)

            if (key != currentCellKey) {
                currentCellKey = key

                val hdr = inflater.inflate(R.layout.item_ms_group_header, parent, false)
                val title = hdr.findViewById<TextView>(R.id.groupTitle)
                // An empty cell gives "" from cellLabel, so the header shows the cell_none string
                // instead.
                title.text = cellLabel(item.cell).ifBlank {
                    parent.context.getString(R.string.cell_none)
                }
                parent.addView(hdr)
            }

            // The cell chip is hidden because the group header already names the cell.
            addTwoline(inflater, parent, item, showCell = false)
        }
    }

    // --- 1 Двухстрочный ---
    private fun addTwoline(
        inflater: LayoutInflater,
        parent: ViewGroup,
        item: ApiClient.AssignmentItem,
        showCell: Boolean = true
    ) {
        val row = inflater.inflate(R.layout.item_ms_twoline, parent, false)

        val code = itemCode(item)
        val name = item.name.ifBlank { "Товар" }
        // "—" means no identifier was found, so only the name is shown. Otherwise code and name
        // are separated by two spaces.
        row.findViewById<TextView>(R.id.itemName).text =
            if (code == "—") name else "$code  $name"

        val meta = row.findViewById<TextView>(R.id.itemMeta)
        meta.text = qtyLine(item)
        paintQty(meta, item)

        if (showCell) {
            bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
        } else {
            row.findViewById<View>(R.id.itemCell).visibility = View.GONE
        }
        dimIfDone(row, item)

        parent.addView(row)
    }

    // --- 2 Компактный бейдж ---
    private fun addBadge(inflater: LayoutInflater, parent: ViewGroup, item: ApiClient.AssignmentItem) {
        val row = inflater.inflate(R.layout.item_ms_badge, parent, false)

        row.findViewById<TextView>(R.id.itemName).text =
            item.name.ifBlank { "Товар" }

        val meta = row.findViewById<TextView>(R.id.itemMeta)
        val code = itemCode(item)
        meta.text = buildString {
            // The code is prefixed with " · " only when an identifier exists. Example: "A-7 · ост.
            // 2 из 5".
            if (code != "—") append(code).append(" · ")
            append(qtyLine(item))
        }
        paintQty(meta, item)

        bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
        dimIfDone(row, item)

        parent.addView(row)
    }

    // --- 4 Прогресс ---
    private fun addProgress(inflater: LayoutInflater, parent: ViewGroup, item: ApiClient.AssignmentItem) {
        val row = inflater.inflate(R.layout.item_ms_progress, parent, false)

        row.findViewById<TextView>(R.id.itemName).text =
            item.name.ifBlank { "Товар" }

        val bar = row.findViewById<ProgressBar>(R.id.itemProgress)
        // max is at least 1, so a zero total still gives a valid bar. Progress is clamped: scanned
        // 12 with total 10 fills the bar, and scanned 5 with total 0 gives 1 of 1.
        val max = item.total.coerceAtLeast(1)
        bar.max = max
        bar.progress = item.scanned.coerceIn(0, max)

        val meta = row.findViewById<TextView>(R.id.itemMeta)
        meta.text = qtyLine(item)
        paintQty(meta, item)

        bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
        dimIfDone(row, item)

        parent.addView(row)
    }

    // --- 5 Карточка остатка ---
    private fun addCard(inflater: LayoutInflater, parent: ViewGroup, item: ApiClient.AssignmentItem) {
        val row = inflater.inflate(R.layout.item_ms_card, parent, false)

        val remain = row.findViewById<TextView>(R.id.itemRemain)
        // The large number is the remaining quantity. A check mark replaces it once remain ≤ 0.
        remain.text = if (item.remain > 0) "${item.remain}" else "✓"
        paintQty(remain, item)

        row.findViewById<TextView>(R.id.itemName).text =
            item.name.ifBlank { "Товар" }

        // Only the large remain figure is coloured; this summary keeps its layout colour.
        row.findViewById<TextView>(R.id.itemMeta).text = qtyLine(item)

        bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
        dimIfDone(row, item)

        parent.addView(row)
    }

    // --- 6 Мини ---
    private fun addMini(inflater: LayoutInflater, parent: ViewGroup, item: ApiClient.AssignmentItem) {
        val row = inflater.inflate(R.layout.item_ms_mini, parent, false)

        row.findViewById<TextView>(R.id.itemName).text =
            item.name.ifBlank { "Товар" }

        val qty = row.findViewById<TextView>(R.id.itemQty)
        // Example: remain 3 and total 10 give "3/10". With an unknown total it shows just "3".
        qty.text = if (item.total > 0) "${item.remain}/${item.total}" else "${item.remain}"
        paintQty(qty, item)

        bindCell(row.findViewById<TextView>(R.id.itemCell), item.cell)
        dimIfDone(row, item)

        parent.addView(row)
    }

    // --- Общие помощники ---

    private fun bindCell(chip: TextView, raw: String) {
        val label = cellLabel(raw)
        if (label.isEmpty()) {
            chip.visibility = View.GONE
            // The text is cleared too, so a reused chip never keeps an old label while hidden.
            chip.text = ""
        } else {
            chip.visibility = View.VISIBLE
            chip.text = label
        }
    }

    /** Цвет qty_remain при ненулевом остатке, иначе цвет text. */
    private fun paintQty(tv: TextView, item: ApiClient.AssignmentItem) {
        val color = if (item.remain > 0) R.color.qty_remain else R.color.text
        tv.setTextColor(ContextCompat.getColor(tv.context, color))
    }

    /** Завершённые строки визуально приглушаются. */
    private fun dimIfDone(row: View, item: ApiClient.AssignmentItem) {
        // Any remain ≤ 0, including a negative value, counts as done and fades the row to 0.55
        // opacity.
        row.alpha = if (item.remain <= 0) 0.55f else 1.0f
    }
}
