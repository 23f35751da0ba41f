/*
 * Shared Compose pieces for the app's screens: a drifting background glow, a glassy icon button, a
 * card, a gradient icon tile and a data table, all tinted from the `Ishaar` palette or the current
 * Material color scheme. The table draws a header row from `columns`, then each body row and the
 * optional footer through `TableCellView`. `TableCellView` takes its weight, alignment and
 * boldness from the column at the same index. Cells are matched to columns by position, so a row
 * or footer with more cells than `columns` fails on `columns[i]`. The glow reads
 * `LocalReducedMotion`, and the card checks the background's luminance to decide whether to draw a
 * shadow.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.ui.theme.LocalReducedMotion

/*
 * عناصر الواجهة المشتركة لتطبيق «إشعار».
 */

/** كرتان نوريتان تنجرفان ببطء لتزيين الخلفية؛ تثبتان حين يُطلب تقليل الحركة. */
@Composable
fun HeroGlow(modifier: Modifier = Modifier) {
    val reduced = LocalReducedMotion.current
    // The transition keeps running even under reduced motion; only the value read from it is
    // replaced below.
    val transition = rememberInfiniteTransition(label = "glow")
    // A 9000 ms linear tween reversing each time, so `t` sweeps 0→1 in 9 s and back in another 9
    // s, an 18 s cycle.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "drift",
    )
    // Reduced motion pins both glows at their mid-path, e.g. the first center sits at (0.21w,
    // 0.35h).
    val v = if (reduced) 0.5f else t
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // مركز أبيض خافت يهيمّ بحسب الزمن.
        val c1 = Offset(w * (0.12f + 0.18f * v), h * (0.25f + 0.2f * v))
        // At v=0 the white glow is centered at (0.12w, 0.25h), at v=1 at (0.30w, 0.45h); the
        // radius scales with width only, so it stays round on any aspect ratio.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.22f), Color.Transparent),
                center = c1,
                radius = w * 0.55f,
            ),
            radius = w * 0.55f,
            center = c1,
        )
        // ومضة زرقاء ثانية تتحرك بعكس الأولى.
        val c2 = Offset(w * (0.92f - 0.2f * v), h * (0.95f - 0.25f * v))
        // Moves opposite to the first: from (0.92w, 0.95h) at v=0 to (0.72w, 0.70h) at v=1, so the
        // two glows approach and separate each cycle.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Ishaar.Azure.copy(alpha = 0.45f), Color.Transparent),
                center = c2,
                radius = w * 0.5f,
            ),
            radius = w * 0.5f,
            center = c2,
        )
    }
}

/** زر زجاجي مستدير الأركان لأشرطة الإجراءات. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(15.dp)
    // Clipping comes before `clickable`, so the press ripple stays inside the rounded corners; the
    // tap target is a fixed 44 dp whatever the icon size.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // `rotation` is applied through `graphicsLayer` to the icon alone, so the tappable box and
        // its border do not turn.
        Icon(
            icon,
            contentDescription = description,
            tint = Color.White,
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer { rotationZ = rotation },
        )
    }
}

/** بطاقة بأركان مدورة وظل لوني هادئ في السمة الفاتحة. */
@Composable
fun IshaarCard(
    modifier: Modifier = Modifier,
    radius: Dp = 24.dp,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // A background luminance under 0.5 counts as dark; for example, a near-black background gives
    // about 0, so no shadow is drawn.
    val isDark = scheme.background.luminance() < 0.5f
    val shape = RoundedCornerShape(radius)
    // Order matters: the shadow comes before `clip` (with `clip = false`) so it spreads outside
    // the corners, the background and border follow the clipped shape, and the padding comes last
    // so content sits inside the border.
    Column(
        modifier = modifier
            // ظل ملوّن بدلا من الأسود؛ في السمة الليلية تكفي الحافة.
            .then(
                if (isDark) Modifier
                else Modifier.shadow(
                    elevation = 14.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = Ishaar.Violet.copy(alpha = 0.18f),
                    spotColor = Ishaar.Violet.copy(alpha = 0.18f),
                )
            )
            .clip(shape)
            .background(scheme.surface)
            .border(1.dp, scheme.outline, shape)
            .padding(contentPadding),
        content = content,
    )
}

/** شريحة أيقونة متدرجة بأركان مدورة. */
@Composable
fun GradientIconChip(icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 46.dp) {
    // Corners scale with `size`: the default 46 dp gives a radius of about 14.7 dp and a 23 dp
    // icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.32f))
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF7C5CFF), Color(0xFF4F8DFF)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A null `contentDescription` makes the icon decorative for accessibility.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(size * 0.5f))
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  جدول بيانات موحّد.
// ═══════════════════════════════════════════════════════════════════════════

/**
 * جدول موحّد: ترويسة متدرجة لونيًا، صفوف بخلفية متناوبة خفيفة، حدود سفلية
 * رقيقة، وصف إجمالي اختياري. تتقاسم الأعمدة العرض بحسب أوزانها.
 *
 * [onRowClick] يجعل الصف بأكمله قابلا للنقر ويمرر رقمه.
 */
@Composable
fun DataTable(
    columns: List<TableColumn>,
    rows: List<List<TableCell>>,
    modifier: Modifier = Modifier,
    footer: List<TableCell>? = null,
    emptyText: String = "لا توجد بيانات",
    onRowClick: ((Int) -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(18.dp)
    // The outer clip rounds the header and footer backgrounds to the table's 18 dp corners without
    // separate shapes.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(scheme.surface)
            .border(1.dp, scheme.outline, shape),
    ) {
        // ترويسة بتدرج بنفسجي داكن.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(listOf(Color(0xFF2A1F6B), Color(0xFF4B2FB8))),
                )
                .padding(horizontal = 8.dp, vertical = 10.dp),
        ) {
            // Each column takes width in proportion to its weight; weights 2, 1, 1 give half, a
            // quarter and a quarter of the row.
            columns.forEach { column ->
                Text(
                    text = column.title,
                    color = Color.White,
                    // عنوان العمود في سطر واحد بخط صغير.
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    textAlign = if (column.numeric) TextAlign.Center else TextAlign.Start,
                    modifier = Modifier
                        .weight(column.weight)
                        .padding(horizontal = 3.dp),
                )
            }
        }
        // With no rows only this message appears under the header, since the loop below does
        // nothing; a non-null footer is still drawn.
        if (rows.isEmpty()) {
            Text(
                text = emptyText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                color = scheme.onSurface.copy(alpha = 0.55f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Odd indices (1, 3, …) get a faint primary tint, so the first row stays plain.
        rows.forEachIndexed { rowIndex, row ->
            val zebra = if (rowIndex % 2 == 1) scheme.primary.copy(alpha = 0.05f) else Color.Transparent
            // الصف بأكمله يستجيب كزر عند تمرير [onRowClick].
            val rowModifier = Modifier
                .fillMaxWidth()
                .background(zebra)
                .then(if (onRowClick != null) Modifier.clickable { onRowClick(rowIndex) } else Modifier)
                .padding(horizontal = 8.dp, vertical = 9.dp)
            // `clickable` is placed before the padding, so taps on the row's padded edges also
            // count; `onRowClick` receives the index into `rows`.
            Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
                // Iterates over the row's cells, not the columns, so a shorter row leaves its
                // trailing columns empty and unweighted.
                row.forEachIndexed { i, cell ->
                    TableCellView(cell, columns[i], modifier = Modifier.weight(columns[i].weight))
                }
            }
            // Dividers go only between rows, so 3 rows get 2 lines and the footer or table edge
            // closes the last one.
            if (rowIndex < rows.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(scheme.outline.copy(alpha = 0.6f)),
                )
            }
        }
        if (footer != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(scheme.primary.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each footer cell is copied with `bold = true`, so the total line is bold even
                // when its cells were not built that way.
                footer.forEachIndexed { i, cell ->
                    TableCellView(
                        cell.copy(bold = true),
                        columns[i],
                        modifier = Modifier.weight(columns[i].weight),
                    )
                }
            }
        }
    }
}

/**
 * Renders one cell as a main line plus an optional dimmed subline. Numeric columns center both
 * lines and are always bold. Other columns are left-aligned and use Medium weight unless the cell
 * asks for bold. Each line is capped at two lines.
 */
@Composable
private fun TableCellView(cell: TableCell, column: TableColumn, modifier: Modifier) {
    // `modifier` carries the weight from the caller; the padding added here is the same 3 dp inset
    // used by the header titles, so cells line up under their headings.
    Column(
        modifier = modifier.padding(horizontal = 3.dp),
        horizontalAlignment = if (column.numeric) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // A null `cell.color` falls back to the scheme's `onSurface`.
        Text(
            text = cell.text,
            color = cell.color ?: MaterialTheme.colorScheme.onSurface,
            fontSize = 12.5.sp,
            // النصوص غير الرقمية بوزن أخف ما لم تُطلب عريضة.
            fontWeight = if (cell.bold || column.numeric) FontWeight.Bold else FontWeight.Medium,
            textAlign = if (column.numeric) TextAlign.Center else TextAlign.Start,
            maxLines = 2,
        )
        // A null `sub` draws nothing extra, so the cell is a single text line.
        cell.sub?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 10.5.sp,
                textAlign = if (column.numeric) TextAlign.Center else TextAlign.Start,
                maxLines = 2,
            )
        }
    }
}
