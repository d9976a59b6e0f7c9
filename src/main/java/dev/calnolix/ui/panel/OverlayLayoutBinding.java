/*
 * Lets several callbacks share one container and run after its real layout manager. A single
 * binding stands in for the container's layout and forwards every LayoutManager2 call to the
 * layout it replaced. attach reuses an installed binding or creates one, and each returned
 * Registration removes its callback; the last removal puts the old layout back. During
 * layoutContainer the delegate positions children first, so callbacks see final bounds.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.sdk.plugin.Registration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.LinkedHashSet;
import java.util.Set;

/** Wraps a container's original layout and runs the registered updates after each layout pass. */
final class OverlayLayoutBinding implements LayoutManager2 {
  private static final float CENTER_ALIGNMENT = 0.5f;

  private final LayoutManager delegate;
  private final Set<Runnable> updates = new LinkedHashSet<>();

  private OverlayLayoutBinding(LayoutManager delegate) {
    this.delegate = delegate;
  }

  static Registration attach(Container parent, Runnable update) {
    final OverlayLayoutBinding binding;
    // Reusing an installed binding keeps bindings from nesting, so one delegate pass serves every
    // callback.
    if (parent.getLayout() instanceof OverlayLayoutBinding existing) {
      binding = existing;
    } else {
      binding = new OverlayLayoutBinding(parent.getLayout());
      parent.setLayout(binding);
    }
    binding.updates.add(update);
    // Running the update at once syncs it with the current layout before the next layout pass.
    update.run();
    return () -> {
      binding.updates.remove(update);
      // The old layout is restored only when no callbacks remain and no other layout has replaced
      // the binding since. A callback added twice is stored once, so its first close removes it.
      if (binding.updates.isEmpty() && parent.getLayout() == binding) {
        parent.setLayout(binding.delegate);
      }
    };
  }

  @Override
  public void layoutContainer(Container parent) {
    if (delegate != null) {
      delegate.layoutContainer(parent);
    }
    // Iterating over a snapshot lets a callback close its registration or attach another during
    // the pass.
    for (Runnable update : Set.copyOf(updates)) {
      update.run();
    }
  }

  @Override
  public void addLayoutComponent(String name, Component component) {
    if (delegate != null) {
      delegate.addLayoutComponent(name, component);
    }
  }

  @Override
  public void addLayoutComponent(Component component, Object constraints) {
    if (delegate instanceof LayoutManager2 advanced) {
      advanced.addLayoutComponent(component, constraints);
    } else if (delegate != null) {
      delegate.addLayoutComponent((String) constraints, component);
    }
  }

  @Override
  public void removeLayoutComponent(Component component) {
    if (delegate != null) {
      delegate.removeLayoutComponent(component);
    }
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return delegate == null ? parent.getSize() : delegate.preferredLayoutSize(parent);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return delegate == null ? new Dimension() : delegate.minimumLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container parent) {
    return delegate instanceof LayoutManager2 advanced
        ? advanced.maximumLayoutSize(parent)
        : new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container parent) {
    return delegate instanceof LayoutManager2 advanced
        ? advanced.getLayoutAlignmentX(parent)
        : CENTER_ALIGNMENT;
  }

  @Override
  public float getLayoutAlignmentY(Container parent) {
    return delegate instanceof LayoutManager2 advanced
        ? advanced.getLayoutAlignmentY(parent)
        : CENTER_ALIGNMENT;
  }

  @Override
  public void invalidateLayout(Container parent) {
    if (delegate instanceof LayoutManager2 advanced) {
      advanced.invalidateLayout(parent);
    }
  }
}
