/*
 * Binds the item_ms_assignment layout: a LinearLayout root holding two TextViews, itemName and
 * itemMeta, which bind looks up by id and checks before the holder is made.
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

public final class ItemMsAssignmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemName;

  private ItemMsAssignmentBinding(@NonNull LinearLayout rootView, @NonNull TextView itemMeta,
      @NonNull TextView itemName) {
    this.rootView = rootView;
    this.itemMeta = itemMeta;
    this.itemName = itemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsAssignmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsAssignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the layout root comes back; a supplied parent still shapes its
    // LayoutParams, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_ms_assignment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsAssignmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // itemMeta is checked before itemName, so when both are absent the exception names itemMeta.
    missingId: {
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

      // Casts the root to LinearLayout only after both TextViews were found; a root of another
      // type throws ClassCastException here.
      return new ItemMsAssignmentBinding((LinearLayout) rootView, itemMeta, itemName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a binding never holds a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
