package app.di

/**
 * A fragment that can take the back press; true when it did.
 */
interface WebFragmentHost {
    fun handleBackPressed(): Boolean
}
