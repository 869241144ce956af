package app.di

/**
 * The activity that hosts the shop page; the page's fragment registers itself here while started.
 */
interface HybridHostListener {
    fun setWebFragmentHost(host: WebFragmentHost?)
}
