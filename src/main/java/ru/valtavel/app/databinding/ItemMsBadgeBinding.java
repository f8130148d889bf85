/*
 * Binds the item_ms_badge layout, a LinearLayout root with three TextViews: itemCell, itemMeta and
 * itemName. Inflation always leads to bind, which finds each view by id and fails fast, naming the
 * first one absent.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valtavel.app.R;

public final class ItemMsBadgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemName;

  /**
   * Called only from bind once all three views are non-null; the three parameters share the
   * TextView type, so their order must match the call in bind.
   */
  private ItemMsBadgeBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
      @NonNull TextView itemMeta, @NonNull TextView itemName) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemMeta = itemMeta;
    this.itemName = itemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is returned because attachToRoot is false; with attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.item_ms_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsBadgeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run itemCell, itemMeta, itemName; id keeps the one being checked, so if only
    // itemMeta is absent the message names it.
    missingId: {
      id = R.id.itemCell;
      TextView itemCell = ViewBindings.findChildViewById(rootView, id);
      if (itemCell == null) {
        break missingId;
      }

      id = R.id.itemMeta;
      TextView itemMeta = ViewBindings.findChildViewById(rootView, id);
      if (itemMeta == null) {
        break missingId;
      }

      id = R.id.itemName;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      return new ItemMsBadgeBinding((LinearLayout) rootView, itemCell, itemMeta, itemName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Carries the resource name of the first missing view; later ids were not checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
