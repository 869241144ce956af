/*
 * Holds the database and the scanner API for scan work, and declares no methods.
 */
package app.repository

import app.api.ScannerService
import cc.quarovo.mangomallhybrid.local.AppDataBase

class ScanRepository(private val appDataBase: AppDataBase, private val scannerService: ScannerService)
