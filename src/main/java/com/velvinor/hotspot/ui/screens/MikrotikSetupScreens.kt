/*
 * Renders the router-linking screens of the owner setup flow in Compose: an intro screen, a
 * step-by-step progress list and a completion panel. None of these composables hold setup logic.
 * Every button calls into AuthViewModel, and step data and notices arrive as parameters, so the
 * display only moves forward when the caller recomposes with new steps or a new AuthUiState. The
 * intro's expand/collapse flag is the only local state. StepDone and StepWarn are shared by
 * StepMark and DoneLine, so ticks, badges and panel tints use the same two colors.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.RouterSetupStatus
import com.velvinor.hotspot.ui.RouterSetupStep
import com.velvinor.hotspot.ui.screens.owner.OwnerPrimaryButton
import com.velvinor.hotspot.ui.screens.owner.OwnerStepHeader

/**
 * Shows the intro for linking the main router: three feature points, a collapsible explanation
 * card, a notice card and two exits. One exit starts the link flow and the other skips it, and
 * both go through the view model.
 */
@Composable
fun MikrotikIntroScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val primary = MaterialTheme.colorScheme.primary
    val textPrimary = MaterialTheme.colorScheme.onBackground
    // Secondary text is the theme's onBackground color at 64% opacity, so it follows the light or
    // dark palette rather than using a fixed gray.
    val textSecondary = textPrimary.copy(alpha = 0.64f)
    // Destructured state: details is the current value and setDetails writes it. remember keeps it
    // across recompositions, but it starts collapsed again whenever the screen re-enters
    // composition.
    val (details, setDetails) = remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // verticalScroll is applied before the padding, so the padding sits inside the scrollable
        // content and the bottom 36 dp gap scrolls with the text instead of staying fixed.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 30.dp, bottom = 36.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The first argument is the step index shown by OwnerStepHeader. RouterSetupDone
            // passes 4, so the two screens stay consecutive if either number changes.
            OwnerStepHeader(
                3,
                "اربط الراوتر الرئيسي",
                "الراوتر اللي فيه اليوزر مانجر. هو اللي نربطه بالمنصة، ومنه تنباع الكروت وتتجدد وتنقرأ أرصدتها.",
                Icons.Rounded.Router,
            )

            IntroPoint("بيع وتجديد تلقائي", "الكرت اللي ينباع من التطبيق ينضاف في اليوزر مانجر مباشرة.", textPrimary, textSecondary)
            IntroPoint("تنبيهات للزبائن", "الزبون يتنبه على جواله وواتساب قبل ما يخلص كرته.", textPrimary, textSecondary)
            IntroPoint("متابعة الراوتر", "تشوف من لوحتك إذا الراوتر شغال أو مقطوع.", textPrimary, textSecondary)

            Spacer(Modifier.height(14.dp))
            // The whole card is the tap target. Each tap flips details, which swaps the arrow
            // glyph and adds or removes the explanation text under the header row.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { setDetails(!details) },
                shape = RoundedCornerShape(16.dp),
                color = primary.copy(alpha = 0.14f),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("كيف نربطه؟", color = primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // The weighted spacer takes all the leftover width and pushes the arrow to
                        // the far end of the row, whatever the layout direction.
                        Spacer(Modifier.weight(1f))
                        Text(if (details) "▴" else "▾", color = textSecondary)
                    }
                    // When collapsed, nothing is emitted here and the card shrinks to its header
                    // row.
                    if (details) Text(
                        "التطبيق ينزل مقياس صغير ويسوي له تسجيل دخول بحساب خاص فيك. بكلمة مرور عشوائية طويلة، مقصورة على وقت الربط وحده، بأقل صلاحية تسمح بالبيع والتجديد. تحط كلمة المرور بالخانة اللي تظهر مع المقياس، ويصير تسجيل الدخول تلقائي. بعدها ما فيه كلمة مرور تحفظ عندنا، ولا نقدر نفتح الراوتر من دون ما تشغّل المقياس.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 21.sp,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFE6A11A).copy(alpha = 0.10f)) {
                Text(
                    "ربطنا يخص الراوتر والبيع وحده. ما نحفظ كلمة مرور، ولا نقدر نفتح الراوتر من دون ما تتصل من مقياسك.",
                    color = textPrimary.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.padding(12.dp),
                )
            }

            Spacer(Modifier.height(24.dp))
            // remember(viewModel) keeps one lambda instance per view model, so OwnerPrimaryButton
            // gets an equal onClick on each recomposition and can skip redrawing. A different view
            // model produces a fresh lambda.
            OwnerPrimaryButton("ابدأ الربط", onClick = remember(viewModel) { { viewModel.openLinkRouterSetup() } })
            Spacer(Modifier.height(6.dp))
            // Same remembered-lambda pattern as the primary button. Only the action differs, and
            // the button spans the full width so its text centers under the primary button.
            TextButton(onClick = remember(viewModel) { { viewModel.skipMikrotikSetup() } }, modifier = Modifier.fillMaxWidth()) {
                Text("تخطي وتربط لاحقاً من إعدادات الويب", color = textSecondary)
            }
        }
    }
}

/**
 * Draws one feature bullet: a small theme-primary dot followed by a bold title over a body
 * paragraph. The caller passes in the text colors.
 */
@Composable
private fun IntroPoint(title: String, body: String, titleColor: Color, bodyColor: Color) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 7 dp top padding moves the 7 dp dot down toward the title's first line instead of
        // the row's top edge, because the row aligns its children to the top.
        Box(Modifier.padding(top = 7.dp).size(7.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        Spacer(Modifier.size(12.dp))
        Column(Modifier.fillMaxWidth()) {
            Text(title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(body, color = bodyColor, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/** قائمة خطوات الربط: تلاحق كل خطوة (دائرة/علامة صح/خطأ) + نص التفصيلة. */
@Composable
fun RouterSetupProgress(steps: List<RouterSetupStep>, accent: Color) {
    val textPrimary = MaterialTheme.colorScheme.onBackground
    val textSecondary = textPrimary.copy(alpha = 0.6f)
    Column(Modifier.fillMaxWidth()) {
        // Emits one row per step, in list order. An empty list gives an empty column, and nothing
        // is deduplicated.
        steps.forEach { step ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StepMark(step.status, accent)
                Spacer(Modifier.size(12.dp))
                Column(Modifier.fillMaxWidth()) {
                    // Label color depends on status. Failed uses the theme error color, Pending is
                    // dimmed, and Running, Done and Warned use full text color. Only Running is
                    // bold, so the active step stands out from finished ones.
                    Text(
                        step.label,
                        color = when (step.status) {
                            RouterSetupStatus.Failed -> MaterialTheme.colorScheme.error
                            RouterSetupStatus.Pending -> textSecondary
                            else -> textPrimary
                        },
                        fontSize = 15.sp,
                        fontWeight = if (step.status == RouterSetupStatus.Running) FontWeight.Bold else FontWeight.Normal,
                    )
                    Text(step.detail, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }
    }
}

/**
 * The fixed 22 dp box gives every mark the same slot, so labels line up whatever each step's
 * status is. Warned reuses the tick with the warning color, so a warned step still reads as
 * completed.
 */
@Composable
private fun StepMark(status: RouterSetupStatus, accent: Color) {
    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        when (status) {
            RouterSetupStatus.Running -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = accent,
                strokeWidth = 2.dp,
            )
            RouterSetupStatus.Done -> TickMark(StepDone)
            RouterSetupStatus.Warned -> TickMark(StepWarn)
            RouterSetupStatus.Failed -> Text("✕", color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
            RouterSetupStatus.Pending -> Box(
                Modifier.size(9.dp).background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.22f), CircleShape),
            )
        }
    }
}

/**
 * Draws a check mark as a three-point stroked path. The points are fractions of the canvas, so it
 * scales with markSize. At the default 20 dp the path runs (4.4, 10.8) to (8.4, 14.8) to (15.6,
 * 5.6) dp, with a stroke width of 20 × 0.14 = 2.8 dp.
 */
@Composable
private fun TickMark(color: Color, markSize: Dp = 20.dp) {
    Canvas(modifier = Modifier.size(markSize)) {
        // Using minDimension keeps the stroke proportional to the shorter side if a non-square
        // size is ever passed.
        val strokeWidth = size.minDimension * 0.14f
        val path = Path().apply {
            moveTo(size.width * 0.22f, size.height * 0.54f)
            lineTo(size.width * 0.42f, size.height * 0.74f)
            lineTo(size.width * 0.78f, size.height * 0.28f)
        }
        // Round caps stop the two free ends from looking cut off at small sizes.
        drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
    }
}

/**
 * Shows the completion panel after linking. A null state is treated the same as a state with no
 * notice, so both status lines show as done and no notice card appears.
 */
@Composable
fun RouterSetupDone(viewModel: AuthViewModel, brand: Color, state: AuthUiState? = null) {
    val clipboard = LocalClipboardManager.current
    val textPrimary = MaterialTheme.colorScheme.onBackground
    val textSecondary = textPrimary.copy(alpha = 0.64f)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        OwnerStepHeader(
            4,
            "شبكتك جاهزة 🎉",
            "الراوتر الرئيسي مربوط بالمنصة. باقي تضيف باقاتك وتبدأ تبيع.",
            Icons.Rounded.CheckCircle,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = StepDone.copy(alpha = 0.07f),
        ) {
            Column(Modifier.padding(14.dp)) {
                DoneLine("الراوتر مربوط بالمنصة", true)
                // This line is marked ok only when there is no notice. Any non-null notice text,
                // even an empty one, switches it to the warning badge.
                DoneLine("اليوزر مانجر جاهز للبيع", state?.notice == null)
            }
        }
        // The notice card exists only when a notice is present. The copy button puts exactly that
        // text on the system clipboard through the composition's clipboard manager.
        state?.notice?.let { noticeText ->
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = StepWarn.copy(alpha = 0.1f),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(noticeText, color = textPrimary, fontSize = 13.sp, lineHeight = 20.sp)
                    TextButton(onClick = { clipboard.setText(AnnotatedString(noticeText)) }) {
                        Text("نسخ", color = textPrimary)
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // The whole card is clickable and calls addAnotherRouter. The trailing text is only a
        // visual cue and has no handler of its own.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { viewModel.addAnotherRouter() },
            shape = RoundedCornerShape(16.dp),
            color = brand.copy(alpha = 0.14f),
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Router, null, tint = brand)
                Spacer(Modifier.size(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("عندك راوتر هوتسبوت ثاني؟", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "راوتر توزيع بصفحة دخول خاصة فيه. نضيف له ملف التعريف بس.",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
                Text("أضفه", color = brand, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        Spacer(Modifier.height(22.dp))
        // The two final buttons both call finishRouterSetup and differ only in the Boolean flag:
        // true here, false for the dashboard text button below.
        OwnerPrimaryButton("أضف باقاتك الآن", onClick = remember(viewModel) { { viewModel.finishRouterSetup(true) } })
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = remember(viewModel) { { viewModel.finishRouterSetup(false) } }, modifier = Modifier.fillMaxWidth()) {
            Text("إلى لوحة الشبكة", color = brand)
        }
    }
}

/**
 * Draws a status row: a 22 dp circular badge showing a tick or an exclamation mark, followed by
 * the label. It is internal, so other screens in the module can reuse it to match this panel.
 */
@Composable
internal fun DoneLine(text: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(22.dp).background(if (ok) StepDone else StepWarn, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is always white, whatever the theme, because it sits on the solid StepDone
            // or StepWarn fill rather than on the background.
            Text(if (ok) "✓" else "!", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.size(10.dp))
        Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// لون "تم" المشترك عبر عناصر المعالج (StepMark/DoneLine وغيرها).
private val StepDone = Color(0xFF159B67)

// لون التنبيه للخطوات اللي تمت مع ملاحظة.
internal val StepWarn = Color(0xFFCC8A00)
