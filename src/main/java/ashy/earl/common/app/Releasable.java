/*
 * Links releasable objects so that one learns when everything it depends on is gone. dependOn
 * records each still-unreleased dependency on both sides, and release on a dependency first
 * releases its disposables, then detaches it from every dependent. A dependent's onRelease fires
 * when its last linked dependency is released, or straight from dependOn when none was still live.
 */
package ashy.earl.common.app;

import app.util.UniqueList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Releasable {
  private List<Releasable> dependencies;
  private List<Releasable> dependents;

  private boolean released;
  private UniqueList disposables;


  protected void dependOn(Releasable... dependencies) {
    if (dependencies == null) {
      return;
    }
    for (Releasable dependency : dependencies) {
      if (!dependency.released) {
        if (dependency.dependents == null) {
          dependency.dependents = new ArrayList<>();
        }
        dependency.dependents.add(this);
        if (this.dependencies == null) {
          this.dependencies = new ArrayList<>();
        }
        this.dependencies.add(dependency);
      }
    }
    // Stays null if nothing was linked, e.g. every argument was already released or the array was
    // empty.
    if (this.dependencies == null) {
      onRelease();
    }
  }

  protected void release() {
    if (released) {
      return;
    }
    released = true;
    if (disposables != null) {
      for (Object disposable : disposables) {
        ((Releasable) disposable).release();
      }
      disposables = null;
    }
    if (this.dependents == null) {
      return;
    }
    for (Releasable dependent : dependents) {
      dependent.dependencies.remove(this);
      if (dependent.dependencies.isEmpty()) {
        dependent.dependencies = null;
        dependent.onRelease();
      }
    }
    dependents.clear();
  }

  protected abstract void onRelease();
}
