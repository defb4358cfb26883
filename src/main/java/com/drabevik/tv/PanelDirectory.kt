package com.drabevik.tv

/**
 * The panels this build knows. An activation code names its panel by the
 * URL id (see [ActivationCode.urlIdOf]); only a known panel is contacted.
 */
object PanelDirectory {

    data class Panel(val baseUrl: String)

    private val PANELS = listOf(Panel("https://panel.example"))

    fun all(): List<Panel> = PANELS

    /**
     * Returns null for an unknown URL id. If two panels share an id, the first listed wins.
     */
    fun lookup(urlId: Int): Panel? = PANELS.firstOrNull { ActivationCode.urlIdOf(it.baseUrl) == urlId }
}
