/*
 * Caps concurrent host work at a fixed number of slots with a non-blocking semaphore; each
 * tryEnter that returns true needs one matching exit, and inFlight reports slots in use.
 */
package dev.calnolix.plugin.mcp;

import java.util.concurrent.Semaphore;

final class McpHostWorkLane {
  private final int slots;
  private final Semaphore permits;

  McpHostWorkLane(int slots) {
    if (slots < 1) {
      throw new IllegalArgumentException("slots must be positive");
    }
    this.slots = slots;
    this.permits = new Semaphore(slots);
  }

  boolean tryEnter() {
    return permits.tryAcquire();
  }

  void exit() {
    permits.release();
  }

  int bound() {
    return slots;
  }

  int inFlight() {
    return slots - permits.availablePermits();
  }
}
