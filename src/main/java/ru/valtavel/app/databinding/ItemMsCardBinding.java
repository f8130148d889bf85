/*
 * Binds the item_ms_card layout, a LinearLayout root with four TextViews, shaped like
 * ItemMsBadgeBinding plus itemRemain. Inflation always ends in bind, which checks each id in order
 * and either returns a full holder or throws naming the first missing view.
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

public final class ItemMsCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemRemain;

  /**
   * All four TextView parameters share a type, so the order here must match the call in bind or
   * values land in the wrong fields without any compile error.
   */
  private ItemMsCardBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
      @NonNull TextView itemMeta, @NonNull TextView itemName, @NonNull TextView itemRemain) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemMeta = itemMeta;
    this.itemName = itemName;
    this.itemRemain = itemRemain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the layout root, not parent, is returned; attachToParent true needs a
    // non-null parent, and the root stays attached if bind then throws.
    View root = inflater.inflate(R.layout.item_ms_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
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

      // itemRemain is checked last, so a row missing only this view still fails, and the message
      // names it.
      id = R.id.itemRemain;
      TextView itemRemain = ViewBindings.findChildViewById(rootView, id);
      if (itemRemain == null) {
        break missingId;
      }

      return new ItemMsCardBinding((LinearLayout) rootView, itemCell, itemMeta, itemName,
          itemRemain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; a missing view always ends in this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
