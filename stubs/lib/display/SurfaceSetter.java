// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package display;

import android.view.SurfaceHolder;

/** Something that shows video on a surface. */
public interface SurfaceSetter {
    void setDisplay(SurfaceHolder surfaceHolder);
}
