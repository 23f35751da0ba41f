package com.velvinor.hotspot.monitor

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Pure Kotlin, with no Android dependency, so link discovery is JVM-testable.
 *
 * Extracts candidate status-page URLs from the portal's entry page, so the
 * monitor can discover the right destination instead of hard-coding one.
 */
object PortalLinkFinder {

  /** Most candidates returned. */
  private const val MAX_CANDIDATES = 4

  /**
   * Patterns that capture a link target. A target is kept only when it also
   * carries a status-ish signal (see [scoreOf]).
   */
  private val LINK_PATTERNS = listOf(
    // <a ...href="x">text...</a> — capture target and anchor text together.
    Regex("(?is)<a\\b[^>]*?href\\s*=\\s*[\"']([^\"'\\s>]+)[\"'][^>]*>.{0,120}?</a>"),
    // location.href = "x" / location = "x" — script-driven redirects.
    Regex("(?i)\\blocation(?:\\.href)?\\s*=\\s*[\"']([^\"'\\s]+)[\"']"),
    // window.open("x")
    Regex("(?i)\\bwindow\\.open\\s*\\(\\s*[\"']([^\"'\\s]+)[\"']"),
    // <form action="x">
    Regex("(?i)<form\\b[^>]*?action\\s*=\\s*[\"']([^\"'\\s>]+)[\"']"),
  )

  /** Destructive words anywhere in the matched link — such a link is never followed. */
  private val DESTRUCTIVE = Regex(
    "(?i)(log[\\s_-]?out|log[\\s_-]?off|sign[\\s_-]?out|disconnect|terminate" +
      "|تسجيل\\s*الخروج|قطع\\s*الاتصال|انهاء\\s*الجلسة|إنهاء\\s*الجلسة)"
  )

  /** The link claims to be the status page — strongest signal. */
  private val STRONG_STATUS = Regex(
    "(?i)(status|الحالة|حالة\\s*الجلسة)"
  )

  /** Supporting account/usage wording in the matched link. */
  private val WEAK_STATUS = Regex(
    "(?i)(account|profile|usage|dashboard|my[\\s_-]?(?:account|page)|user|session" +
      "|حساب|الرصيد|المتبقي|الاستهلاك|جلست)"
  )

  /** Static assets / non-HTML resources. */
  private val NON_PAGE = Regex(
    "(?i)(\\.(?:css|js|png|jpe?g|gif|svg|ico|woff2?|ttf|zip|apk|pdf)(?:\\?|$)" +
      "|^mailto:|^tel:|^data:)"
  )

  private val ALLOWED_SCHEMES = setOf("http", "https")

  /**
   * Extracts status-page candidates from `html`, returned best-first.
   *
   * A candidate survives only if it carries a status-ish signal and is not
   * destructive. Candidates are same-host HTTP(S) URLs, ranked by score.
   */
  fun statusCandidates(html: String, baseUrl: String): List<String> {
    // An unparseable base yields no candidates, since relative targets cannot be resolved without
    // it.
    val base = baseUrl.toHttpUrlOrNull() ?: return emptyList()
    val scored = mutableMapOf<String, Int>()

    for (pattern in LINK_PATTERNS) {
      for (match in pattern.findAll(html)) {
        val href = match.groupValues[1].trim()
        val anchorText = match.value
        val score = scoreOf(href, anchorText)
        // Scoring runs before resolution, so rejected targets are never resolved.
        if (score == 0) continue
        // A target that cannot form a valid URL against the base is skipped.
        val resolved = base.resolve(href) ?: continue
        // Same host and plain HTTP(S) only — never follow off-host.
        if (resolved.host != base.host) continue
        if (resolved.scheme !in ALLOWED_SCHEMES) continue
        val key = resolved.toString()
        // The same URL can match several patterns; the highest score wins, e.g. 1 from anchor
        // wording and 3 from the href keeps 3.
        scored[key] = maxOf(scored[key] ?: 0, score)
      }
    }

    // Sorting is stable over an insertion-ordered map, so equal scores keep discovery order:
    // pattern order first, then position in the page.
    return scored.entries
      .sortedByDescending { it.value }
      .map { it.key }
      .take(MAX_CANDIDATES)
  }

  /** 0 = ignore; >0 = status-ish, higher = stronger signal. */
  private fun scoreOf(href: String, anchorText: String): Int {
    // Fragment-only and javascript: targets do not navigate to a page.
    if (href.isBlank() || href.startsWith("#") || href.startsWith("javascript:", true)) return 0
    if (NON_PAGE.containsMatchIn(href)) return 0
    // The whole matched text is checked, so the href itself, anchor text or surrounding tag can
    // veto a link.
    if (DESTRUCTIVE.containsMatchIn(anchorText)) return 0

    return when {
      // Ranking is status in the href (3), then status in the text (2), then account wording (1).
      STRONG_STATUS.containsMatchIn(href) -> 3
      STRONG_STATUS.containsMatchIn(anchorText) -> 2
      WEAK_STATUS.containsMatchIn(anchorText) -> 1
      else -> 0
    }
  }
}
