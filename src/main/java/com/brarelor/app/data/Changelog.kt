package com.brarelor.app.data

/**
 * One release entry; changelogFor matches version exactly.
 */
data class Changelog(val version: String, val date: String, val title: String, val notes: List<String>)
