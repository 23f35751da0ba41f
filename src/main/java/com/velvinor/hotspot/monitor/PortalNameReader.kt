package com.velvinor.hotspot.monitor

/**
 * Reads the operator's chosen network name off the captive-portal landing
 * page.
 *
 * Pure Kotlin: the rule is testable without a device.
 */
object PortalNameReader {

  /** Networks are named short; anything longer is page prose, not a name. */
  private const val MIN_LENGTH = 3
  /**
   * The bounds are inclusive after cleaning: "Net" (3 chars) passes, and 41 chars fails.
   */
  private const val MAX_LENGTH = 40

  // Structured source, read first: "siteName":"..." / siteName = '...'.
  private val SITE_NAME = Regex(
    """["']?(?:siteName|site_name|networkName|network_name)["']?\s*[:=]\s*["']([^"'\n]{2,60})["']"""
  )

  // The page's <title>.
  private val DOCUMENT_TITLE = Regex("""(?is)<title[^>]*>(.*?)</title>""")

  // "شبكة <name>" / "شبكه <name>": captures the name after the lead-in word,
  // not the lead-in word itself.
  private val BODY_NETWORK_PHRASE = Regex(
    """شبك[ةه]\s+([^<>\n.,،]{2,30}?)(?=\s*(?:اللاسلكي|المتميز|ترحب|للانترنت|$|\s{2}))"""
  )

  // A heading that names the network ("... نت", "... Net", "شبكة ...").
  private val NETWORK_SUFFIX = Regex("""(?i)(نت\b|net\b|شبك[ةه])""")

  // Words that are the form, not the network.
  private val PLACEHOLDER = Regex(
    """(?i)^\s*(اسم\s*الشبكة|network\s*name|site\s*name|your\s*network)\s*$"""
  )

  // Page titles that name the page, not a network — "تسجيل الدخول",
  // "Welcome", "Error 404".
  private val GENERIC = Regex(
    """(?i)(^error\b|error\s*\d{3}|not\s*found|forbidden|unauthorized""" +
      """|hotspot\s*login\s*required""" +
      """|تسجيل\s*الدخول|رمز\s*الدخول|كلمة\s*المرور""" +
      """|^login$|^log\s*in$|^sign\s*in$|^status$|^index$|^portal$|^welcome$""" +
      """|^hotspot$)"""
  )

  private val HTML_TAG = Regex("""(?s)<[^>]+>""")
  private val HTML_ENTITY = Regex("""&(?:nbsp|amp|lt|gt|quot|#\d+|#x[0-9a-fA-F]+);""")
  private val WHITESPACE = Regex("""\s+""")

  /**
   * The portal config is preferred over the page; within the page the
   * declared site name, then the title, then body text. Returns null rather
   * than a guess.
   *
   * @param configJs the portal's config script, if the caller already has it.
   */
  fun read(html: String?, configJs: String? = null): String? {
    // A usable config name wins even when html is null; otherwise the page sources are tried in
    // order.
    configJs?.let { declaredSiteName(it)?.let { n -> return n } }
    html ?: return null
    declaredSiteName(html)?.let { return it }
    documentTitle(html)?.let { return it }
    return bodyName(html)
  }

  private fun declaredSiteName(source: String): String? =
    SITE_NAME.find(source)?.groupValues?.get(1)?.clean()

  private fun documentTitle(html: String): String? =
    DOCUMENT_TITLE.find(html)?.groupValues?.get(1)?.clean()

  private fun bodyName(html: String): String? {
    // Match on visible text only — inline CSS/JS must not contribute.
    val visible = PortalValues.stripStyles(PortalValues.unwrapScripts(html))
      .replace(HTML_TAG, " ")
      .replace(HTML_ENTITY, " ")
      .replace(WHITESPACE, " ")

    // The first phrase whose capture survives clean() wins; rejected captures fall through to the
    // next match.
    for (match in BODY_NETWORK_PHRASE.findAll(visible)) {
      match.groupValues[1].clean()?.let { return it }
    }

    // Headings are scanned in the raw html, and each heading's inner tags are stripped separately.
    for (match in HEADING.findAll(html)) {
      val text = match.groupValues[1]
        .replace(HTML_TAG, " ")
        .replace(WHITESPACE, " ")
      // A heading counts only if it carries a network marker such as "net" or "شبكة".
      if (NETWORK_SUFFIX.containsMatchIn(text)) {
        text.clean()?.let { return it }
      }
    }
    return null
  }

  private val HEADING = Regex("""(?is)<h[1-4][^>]*>(.{1,80}?)</h[1-4]>""")

  private fun String.clean(): String? {
    // Edge punctuation is trimmed, so "- Foo Net |" becomes "Foo Net".
    val v = replace(WHITESPACE, " ").trim().trim('-', '|', ':', '،', '.').trim()
    return v.takeIf { isPlausibleName(it) }
  }

  /**
   * True for a plausible network name: of plausible length, containing a
   * letter, and neither a form placeholder nor a generic page title.
   */
  fun isPlausibleName(name: String): Boolean {
    if (name.length !in MIN_LENGTH..MAX_LENGTH) return false
    // Names without letters, such as "404", are rejected.
    if (name.none { it.isLetter() }) return false
    if (PLACEHOLDER.containsMatchIn(name)) return false
    // Anchored entries like ^login$ reject only a whole name; "error 404" is rejected anywhere in
    // the name.
    if (GENERIC.containsMatchIn(name)) return false
    return true
  }
}
