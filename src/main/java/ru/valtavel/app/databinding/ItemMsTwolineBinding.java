/*
 * Binds the item_ms_twoline layout, whose LinearLayout root holds three text views: itemCell,
 * itemMeta and itemName. inflate creates the tree and hands the root to bind, which finds each
 * text view by id and stores it in a final public field. If any of the three is absent, bind
 * throws a NullPointerException naming it, and no binding is created.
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

public final class ItemMsTwolineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemName;

  private ItemMsTwolineBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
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
  public static ItemMsTwolineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsTwolineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the addView below attaches the root, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_ms_twoline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsTwolineBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // Lookups follow the order itemCell, itemMeta, itemName, so when itemMeta and itemName are
    // both absent the message names itemMeta.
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

      // The cast throws ClassCastException unless the layout's root is a LinearLayout.
      return new ItemMsTwolineBinding((LinearLayout) rootView, itemCell, itemMeta, itemName);
    }
    // The int id is turned back into its full name, such as "ru.valtavel.app:id/itemName", for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
