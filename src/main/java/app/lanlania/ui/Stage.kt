/*
 * Enumerates three stages, Starting, Setup and Ready, declared in that order.
 */
package app.lanlania.ui

enum class Stage { Starting, Setup, Ready }
