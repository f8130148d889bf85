// Stand-in for CameraX's PreviewView (androidx.camera:camera-view, not served here; a camera is a
// device). It shows and hands on only the frames it is given (showFrame, called by a test or a
// run with an image made from a code); with none, the preview stays empty and getBitmap is null.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {
  private volatile Bitmap frame;

  public PreviewView(Context context) {
    super(context);
  }

  public PreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** What the camera sees now. */
  public void showFrame(Bitmap frame) {
    this.frame = frame;
    setBackground(frame == null ? null : new BitmapDrawable(getResources(), frame));
  }

  /** The frame on screen, as CameraX's PreviewView.getBitmap(); null while there is none. */
  public Bitmap getBitmap() {
    return frame;
  }
}
