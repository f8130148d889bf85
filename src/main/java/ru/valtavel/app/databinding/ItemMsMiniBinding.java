/*
 * Keeps direct references to the root and three text views of the item_ms_mini layout, so a caller
 * finds each child once instead of on every use. Both inflate overloads build the view tree and
 * pass its root to bind, and bind can also take a row view inflated elsewhere. bind either returns
 * a binding with every field set or throws, so an instance never holds a null view.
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

public final class ItemMsMiniBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemQty;

  private ItemMsMiniBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
      @NonNull TextView itemName, @NonNull TextView itemQty) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemName = itemName;
    this.itemQty = itemQty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout parameters from parent without attaching it;
    // attaching, when asked for, happens once in addView below.
    View root = inflater.inflate(R.layout.item_ms_mini, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsMiniBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // Lookups run in a fixed order, so if itemName and itemQty are both absent the message names
    // only itemName.
    missingId: {
      id = R.id.itemCell;
      TextView itemCell = ViewBindings.findChildViewById(rootView, id);
      if (itemCell == null) {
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

      return new ItemMsMiniBinding((LinearLayout) rootView, itemCell, itemName, itemQty);
    }
    // getResourceName turns the int id back into its full name, for example
    // "ru.valtavel.app:id/itemQty", so the error reads by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
