/*
 * Keeps at most one page open so that every start call gets exactly one end call, serialized on
 * the instance lock.
 */
package com.milaria.accel.app.modules

class UmengPageTracker(
  private val start: (String) -> Unit,
  private val end: (String) -> Unit,
) {
  private var current: String? = null

  @Synchronized
  fun update(name: String, entering: Boolean) {
    if (entering) {
      // Entering a different page ends the current one first; for example, with Home open,
      // entering Profile calls end(Home) and then start(Profile).
      if (current == name) {
        return
      }
      close()
      start(name)
      current = name
      return
    }
    if (current == name) {
      close()
    }
  }

  @Synchronized
  fun close() {
    current?.let(end)
    current = null
  }
}
