/*
 * Wraps the item_ms_table_header layout, keeping its four text views colCell, colCode, colName and
 * colQty as public final fields beside the private LinearLayout root that getRoot returns. The two
 * inflate overloads build the tree and route it through bind, which is also the entry point for a
 * view inflated elsewhere. bind resolves the children in a fixed order and stops at the first one
 * it cannot find.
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

public final class ItemMsTableHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView colCell;

  @NonNull
  public final TextView colCode;

  @NonNull
  public final TextView colName;

  @NonNull
  public final TextView colQty;

  private ItemMsTableHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView colCell,
      @NonNull TextView colCode, @NonNull TextView colName, @NonNull TextView colQty) {
    this.rootView = rootView;
    this.colCell = colCell;
    this.colCode = colCode;
    this.colName = colName;
    this.colQty = colQty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsTableHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsTableHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; the root is attached by the addView
    // below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_ms_table_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsTableHeaderBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // The order colCell, colCode, colName, colQty decides which id the error names: if colCode and
    // colQty are both absent, only colCode is reported.
    missingId: {
      id = R.id.colCell;
      TextView colCell = ViewBindings.findChildViewById(rootView, id);
      if (colCell == null) {
        break missingId;
      }

      id = R.id.colCode;
      TextView colCode = ViewBindings.findChildViewById(rootView, id);
      if (colCode == null) {
        break missingId;
      }

      id = R.id.colName;
      TextView colName = ViewBindings.findChildViewById(rootView, id);
      if (colName == null) {
        break missingId;
      }

      id = R.id.colQty;
      TextView colQty = ViewBindings.findChildViewById(rootView, id);
      if (colQty == null) {
        break missingId;
      }

      // Reaching this point means all four lookups succeeded; the cast throws ClassCastException
      // if the layout's root is not a LinearLayout.
      return new ItemMsTableHeaderBinding((LinearLayout) rootView, colCell, colCode, colName,
          colQty);
    }
    // getResourceName gives the full form, for example "ru.valtavel.app:id/colName", which is
    // appended to the fixed message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
