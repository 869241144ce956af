package app.api

/** The scanner's API; the app calls none of it yet. */
interface ScannerService
