/*
 * Holds the views of one item_ms_table_row: a LinearLayout root and four text views, itemCell,
 * itemCode, itemName and itemQty. A binding comes either from inflate, which builds the row from
 * the layout and may add it to a parent, or from bind on an existing view. In both paths bind
 * checks the four children in turn and throws on the first absent one, so a caller never sees a
 * binding with a missing field.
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

public final class ItemMsTableRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemCode;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemQty;

  private ItemMsTableRowBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
      @NonNull TextView itemCode, @NonNull TextView itemName, @NonNull TextView itemQty) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemCode = itemCode;
    this.itemName = itemName;
    this.itemQty = itemQty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsTableRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsTableRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent fixed at false and then calling addView keeps attachment in
    // one place, so the root is never added to parent twice.
    View root = inflater.inflate(R.layout.item_ms_table_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsTableRowBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // With the order itemCell, itemCode, itemName, itemQty, a row lacking only itemQty passes
    // three lookups and then breaks with id set to R.id.itemQty.
    missingId: {
      id = R.id.itemCell;
      TextView itemCell = ViewBindings.findChildViewById(rootView, id);
      if (itemCell == null) {
        break missingId;
      }

      id = R.id.itemCode;
      TextView itemCode = ViewBindings.findChildViewById(rootView, id);
      if (itemCode == null) {
        break missingId;
      }

      id = R.id.itemName;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.itemQty;
      TextView itemQty = ViewBindings.findChildViewById(rootView, id);
      if (itemQty == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though every
      // child was found.
      return new ItemMsTableRowBinding((LinearLayout) rootView, itemCell, itemCode, itemName,
          itemQty);
    }
    // The message carries the resource name, such as "ru.valtavel.app:id/itemQty", not the raw int
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
